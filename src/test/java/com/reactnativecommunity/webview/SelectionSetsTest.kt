/*
 * Checks that ImmutableSets.unmodifiableSetOf builds a read-only set from an array, rejecting
 * duplicates with IllegalArgumentException and nulls with NullPointerException. It also checks
 * that SetUtils.singletonSet wraps one item and refuses null.
 */
package com.reactnativecommunity.webview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SelectionSetsTest {
  @Test
  fun buildsSetsOfDistinctNonNullItems() {
    val set = ImmutableSets.unmodifiableSetOf(arrayOf("copy", "cut"))
    assertEquals(setOf("copy", "cut"), set)
    assertEquals(setOf("copy"), SetUtils.singletonSet("copy"))
    assertThrows(UnsupportedOperationException::class.java) { (set as MutableSet<Any>).add("paste") }
    assertThrows(IllegalArgumentException::class.java) { ImmutableSets.unmodifiableSetOf(arrayOf("copy", "copy")) }
    assertThrows(NullPointerException::class.java) { ImmutableSets.unmodifiableSetOf(arrayOf("copy", null)) }
    assertThrows(NullPointerException::class.java) { SetUtils.singletonSet(null) }
  }
}
