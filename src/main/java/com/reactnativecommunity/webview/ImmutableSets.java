/*
 * Builds an unmodifiable HashSet from an array. Null elements throw NullPointerException and
 * duplicates throw IllegalArgumentException naming the element, so the set's size always equals
 * the array's length.
 */
package com.reactnativecommunity.webview;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class ImmutableSets {
  public static Set unmodifiableSetOf(Object[] elements) {
    HashSet hashSet = new HashSet(elements.length);
    for (Object element : elements) {
      Objects.requireNonNull(element);
      if (!hashSet.add(element)) {
        throw new IllegalArgumentException("duplicate element: " + element);
      }
    }
    return Collections.unmodifiableSet(hashSet);
  }
}
