/*
 * Keeps the newest trace rows and hands the whole list to a sink after each change. All row work
 * runs in order on the given executor: the first enqueue starts from the sink's pending rows, and
 * every enqueue then appends its row, trims to the newest 200 and sends the list.
 */
package com.pelretor.app

import java.util.concurrent.Executor

class TraceUploader(private val executor: Executor, private val sink: TraceSink) {
    interface TraceSink {
        fun send(entries: List<TraceRow>)

        fun loadPending(): List<TraceRow>
    }

    enum class RowType { SIGNAL_HTTP, APP_REQUEST }

    /**
     * json is one JSON object's text. A blank id, or json over [MAX_JSON_BYTES] UTF-8 bytes, throws
     * IllegalArgumentException: 200 rows of at most 2560 bytes, with commas and brackets, stay
     * under the 512 KiB a sink reloads.
     */
    class TraceRow(val id: String, val type: RowType, val json: String) {
        init {
            require(id.isNotBlank()) { "trace_row_id" }
            require(json.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES) { "trace_row_too_large" }
        }
    }

    /** Touched only on the executor. */
    private val rows = ArrayDeque<TraceRow>()
    private var loaded = false

    /**
     * A sink that fails to load starts the list empty; a failed send keeps the rows, and the next
     * change sends them again.
     */
    fun enqueue(row: TraceRow) = executor.execute {
        if (!loaded) {
            loaded = true
            rows.addAll(runCatching { sink.loadPending() }.getOrDefault(emptyList()))
        }
        rows.addLast(row)
        while (rows.size > MAX_ROWS) rows.removeFirst()
        runCatching { sink.send(rows.toList()) }
    }

    companion object {
        const val MAX_ROWS = 200
        const val MAX_JSON_BYTES = 2560

        /** "signal-http" and "app-request" are the phases recorded; any other gives null. */
        fun parseRowType(phase: String): RowType? = when (phase) {
            "signal-http" -> RowType.SIGNAL_HTTP
            "app-request" -> RowType.APP_REQUEST
            else -> null
        }

        /** The rows' json objects joined into one JSON array, in list order. */
        fun jsonArray(entries: List<TraceRow>): String = entries.joinToString(",", "[", "]") { it.json }
    }
}
