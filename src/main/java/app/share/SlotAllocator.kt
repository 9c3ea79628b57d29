/*
 * Picks the next upload slot from a SlotState, where a slot is free until the server confirms it;
 * withServerConfirmed returns a new allocator instead of changing this one.
 */
package app.share

class SlotAllocator(val state: SlotState) {
    /**
     * Scans up from 0 for the first unconfirmed slot; with slotCount 4 and confirmed [0, 1, 3] it
     * returns 2, and it returns slotCount when every slot is confirmed.
     */
    private fun firstFreeSlot(confirmed: List<Int>): Int {
        val valid = confirmed.filter { it in 0 until state.slotCount }.toSet()
        var slot = 0
        while (slot < state.slotCount && slot in valid) {
            slot++
        }
        return slot
    }

    fun nextSlot(): Int {
        check(state.localState != "stopped") { state.error ?: "stopped" }
        val slot = firstFreeSlot(state.serverConfirmed)
        require(slot < state.slotCount) { "expired" }
        return slot
    }

    fun withServerConfirmed(serverConfirmed: List<Int>): SlotAllocator {
        // Stopped or complete allocators ignore further confirmations.
        if (state.localState == "stopped" || state.localState == "complete") {
            return this
        }
        val confirmed = serverConfirmed.filter { it in 0 until state.slotCount }.distinct().sorted()
        val nextSlot = firstFreeSlot(confirmed)
        return SlotAllocator(
            state.copy(
                nextSlot = nextSlot,
                serverConfirmed = confirmed,
                localState = if (nextSlot == state.slotCount) "complete" else "running",
            ),
        )
    }
}
