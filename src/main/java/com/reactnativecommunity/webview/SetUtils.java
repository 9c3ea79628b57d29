/*
 * Wraps one non-null element in an unmodifiable set through ImmutableSets.
 */
package com.reactnativecommunity.webview;

import java.util.Set;

public abstract class SetUtils {
  public static Set singletonSet(Object element) {
    return ImmutableSets.unmodifiableSetOf(new Object[]{element});
  }
}
