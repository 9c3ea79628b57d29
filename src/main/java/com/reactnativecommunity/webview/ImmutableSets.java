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
  public static Set unmodifiableSetOf(Object[] objects) {
    HashSet hashSet = new HashSet(objects.length);
    for (Object obj : objects) {
      Objects.requireNonNull(obj);
      if (!hashSet.add(obj)) {
        throw new IllegalArgumentException("duplicate element: " + obj);
      }
    }
    return Collections.unmodifiableSet(hashSet);
  }
}
