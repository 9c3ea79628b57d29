package app.share

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SlotAllocatorTest {
  @Test
  fun picksFirstUnconfirmedSlot() {
    val a = SlotAllocator(SlotState("t", 4)).withServerConfirmed(listOf(3, 0, 1, 1, 7, -1))
    assertEquals(listOf(0, 1, 3), a.state.serverConfirmed)
    assertEquals(2, a.state.nextSlot)
    assertEquals("running", a.state.localState)
    assertEquals(2, a.nextSlot())
  }

  @Test
  fun completeAndStoppedTakeNoMore() {
    val done = SlotAllocator(SlotState("t", 2)).withServerConfirmed(listOf(1, 0))
    assertEquals("complete", done.state.localState)
    assertEquals("expired", assertThrows(IllegalArgumentException::class.java) { done.nextSlot() }.message)
    assertSame(done, done.withServerConfirmed(emptyList()))
    val stopped = SlotAllocator(SlotState("t", 2, localState = "stopped", error = "transfer_cancelled"))
    assertSame(stopped, stopped.withServerConfirmed(listOf(0)))
    assertEquals("transfer_cancelled", assertThrows(IllegalStateException::class.java) { stopped.nextSlot() }.message)
  }
}
