/*
 * The upload state SlotAllocator works on: slotCount parts of transfer id, the slots the server
 * has confirmed, the next free slot, and localState "running", "complete" or "stopped" with its
 * error.
 */
package app.share

data class SlotState(
    val id: String,
    val slotCount: Int,
    val nextSlot: Int = 0,
    val serverConfirmed: List<Int> = emptyList(),
    val localState: String = "running",
    val error: String? = null,
)
