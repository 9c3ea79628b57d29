/*
 * The per-stream event queue between OkHttp reader threads (offer, finish) and the JavaScript
 * thread (take, close). Every method holds the queue's own lock.
 */
package com.pelretor.app

/**
 * First-in first-out queue holding at most [MAX_ITEMS] (1024) items whose summed sizes stay within
 * [MAX_SIZE] (2 MiB, 2,097,152; sizes are in the caller's unit, event data length in chars for
 * event streams). An offer over either bound is refused and the item dropped. The final item
 * given to finish is kept even past both bounds and counts toward neither.
 */
class BoundedFrameQueue<T> {
    private val items = ArrayDeque<Pair<T, Int>>()
    private var total = 0L
    private var closed = false
    private var finished = false

    /** False once closed or finished, or when the item would pass either bound. */
    @Synchronized
    fun offer(item: T, size: Int): Boolean {
        if (closed || finished || items.size >= MAX_ITEMS || total + size > MAX_SIZE) return false
        items.addLast(item to size)
        total += size
        return true
    }

    /** Adds the last item, even when full; later offers and finishes add nothing. */
    @Synchronized
    fun finish(item: T) {
        if (closed || finished) return
        finished = true
        items.addLast(item to 0)
    }

    /** Removes and returns up to n items, oldest first. */
    @Synchronized
    fun take(n: Int): List<T> = List(minOf(n, items.size).coerceAtLeast(0)) {
        items.removeFirst().also { total -= it.second }.first
    }

    @Synchronized
    fun isEmpty(): Boolean = items.isEmpty()

    /** Drops every item and refuses all later ones. */
    @Synchronized
    fun close() {
        closed = true
        items.clear()
        total = 0
    }

    companion object {
        const val MAX_ITEMS = 1024
        const val MAX_SIZE = 2L * 1024 * 1024
    }
}
