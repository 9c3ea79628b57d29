/*
 * Exercises the two limits of BoundedFrameQueue: 1024 items, and a total size of 2 MiB. It also
 * checks the terminal states: finish appends one last item and refuses later offers, while close
 * discards everything and refuses more.
 */
package com.pelretor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BoundedFrameQueueTest {
  @Test
  fun countAndSizeBoundsThenFinish() {
    val queue = BoundedFrameQueue<Int>()
    repeat(1024) { assertTrue(queue.offer(it, 1)) }
    assertFalse(queue.offer(1024, 0))
    queue.finish(-1)
    // take(2000) returns all 1024 items in offer order, followed by the finish marker -1.
    assertEquals((0 until 1024).toList() + -1, queue.take(2000))
    assertFalse(queue.offer(0, 1))
    queue.finish(-2)
    assertTrue(queue.isEmpty())

    val sized = BoundedFrameQueue<String>()
    assertTrue(sized.offer("a", 2 * 1024 * 1024 - 1))
    // After a, the total is 2*1024*1024-1. Adding 2 would pass the bound, so b is refused, while
    // adding 1 reaches it exactly and c is accepted. Once a is taken, c (1) plus d (2 MiB - 1)
    // again fits exactly.
    assertFalse(sized.offer("b", 2))
    assertTrue(sized.offer("c", 1))
    assertEquals(listOf("a"), sized.take(1))
    assertTrue(sized.offer("d", 2 * 1024 * 1024 - 1))
    assertEquals(listOf("c", "d"), sized.take(5))
  }

  @Test
  fun closeDropsEverythingAndRefusesMore() {
    val queue = BoundedFrameQueue<Int>()
    queue.offer(1, 1)
    queue.close()
    queue.finish(2)
    assertFalse(queue.offer(3, 1))
    assertEquals(emptyList<Int>(), queue.take(5))
  }
}
