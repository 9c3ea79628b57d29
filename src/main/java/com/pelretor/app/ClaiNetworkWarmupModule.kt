/*
 * Exposes native networking helpers to React Native JavaScript under the name returned by getName.
 * HTTP requests run on OkHttp and are tracked by id in httpCalls so they can be cancelled.
 * Server-sent event streams are parsed on OkHttp threads into per-stream queues: JavaScript gets a
 * "clai.sse.ready" event and then pulls batches with drainStream. A content cache keeps
 * whitelisted keys in AtomicFiles named by a hash of the key, and all cache work runs in order on
 * cacheIo. Trace rows go to a TraceUploader that persists them to a JSON file. Proof getters
 * report values from NetworkLifecycle, and invalidate cancels requests, streams and data-channel
 * requests before it stops both executors.
 */
package com.pelretor.app

import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.oney.WebRTCModule.WebRTCModule
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Call
import okhttp3.Callback
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ClaiNetworkWarmupModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * Single daemon thread passed to TraceUploader, so the process can exit while it still has
     * work; invalidate shuts it down.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ClaiRecoveryTrace").apply { isDaemon = true }
    }
    /**
     * Trace rows are buffered by TraceUploader; the sink below persists them to a file in filesDir
     * and reads them back as pending rows.
     */
    private val traceBuffer = TraceUploader(
        writer,
        object : TraceUploader.TraceSink {
            override fun send(entries: List<TraceUploader.TraceRow>) {
                val target = File(context.filesDir, "connection-recovery.json")
                val temporary = File(context.filesDir, "connection-recovery.json.tmp")
                // The whole row list is written to a temporary file and then renamed over the
                // target, so a reader sees either the previous array or the complete new one; a
                // failed rename surfaces as an IOException thrown out of send.
                temporary.writeText(TraceUploader.jsonArray(entries))
                if (!temporary.renameTo(target)) throw IOException("trace_publication_failed")
            }

            override fun loadPending(): List<TraceUploader.TraceRow> {
                val target = File(context.filesDir, "connection-recovery.json")
                // A missing file, or one larger than 512 KiB, yields an empty pending list.
                if (target.exists() && target.length() <= 512 * 1024L) {
                    val rows = JSONArray(target.readText())
                    return buildList {
                        // Only the last 200 rows are reloaded; with 350 stored rows this reads
                        // indices 150 through 349.
                        for (index in maxOf(0, rows.length() - TraceUploader.MAX_ROWS)
                            until rows.length()) {
                            // Entries that are not objects, or whose phase
                            // TraceUploader.parseRowType does not recognise, are skipped.
                            val row = rows.optJSONObject(index) ?: continue
                            val type = TraceUploader.parseRowType(row.optString("phase"))
                                ?: continue
                            // A row whose construction throws IllegalArgumentException is dropped
                            // and loading continues with the next index.
                            try {
                                add(TraceUploader.TraceRow(row.optString("id"), type, row.toString()))
                            } catch (_: IllegalArgumentException) {
                            }
                        }
                    }
                }
                return emptyList()
            }
        },
    )
    /**
     * Appended to app-request trace ids so that two requests reported with the same start time
     * still get distinct ids.
     */
    private val appRequestSequence = AtomicLong()
    /**
     * These four counters are only incremented while qaTracingAllowed is true, and getProof
     * reports them only then.
     */
    private val contentHashSuccessCalls = AtomicLong()
    private val contentHashFailureCalls = AtomicLong()
    private val contentReadHashSuccessCalls = AtomicLong()
    private val contentReadHashFailureCalls = AtomicLong()
    /**
     * One thread for every cache read, write, hash, delete and key listing, so operations on the
     * same key run in submission order and a write's read-back check cannot interleave with a
     * delete.
     */
    private val cacheIo = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ClaiContentCache").apply { isDaemon = true }
    }
    /**
     * matches() tests the whole string, so the key must be exactly this prefix followed by 64
     * lowercase hex characters.
     */
    private val heavyIntentKey =
        Regex("clai\\.mobile\\.heavy-intent\\.v1\\.[0-9a-f]{64}")

    /**
     * Validates the key and maps it to its AtomicFile, creating the cache directory on first use;
     * an invalid or over-long key throws IllegalArgumentException, which each caller turns into a
     * promise rejection.
     */
    private fun contentFile(key: String): AtomicFile {
        if (!contentKey(key) || key.length > 2048) {
            throw IllegalArgumentException("not_content_cache")
        }
        val directory = File(context.filesDir, "control-plane-cache")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("cache_directory_unwritable")
        }
        // A hashed filename keeps the key bytes from influencing filesystem structure.
        val fileName = CacheKeyHasher.sha256Hex(key.toByteArray(Charsets.UTF_8)) + ".json"
        // AtomicFile.readFully throws FileNotFoundException when nothing has been stored, which
        // the read methods map to a null value.
        return AtomicFile(File(directory, fileName))
    }

    /**
     * The outbox and snapshot-index keys must match exactly, the others only by prefix:
     * "clai.mobile.draft.v1.abc" is accepted, while "clai.mobile.draft.v2.abc" is rejected.
     */
    private fun contentKey(key: String): Boolean =
        heavyIntentKey.matches(key) ||
            key == OUTBOX_KEY ||
            key == SNAPSHOT_INDEX_KEY ||
            listOf(
                "clai.mobile.conv-list.",
                "clai.mobile.session-page.",
                "clai.mobile.agent-catalog.",
                "clai.mobile.snapshot.v1.",
                "clai.mobile.snapshot-manifest.v1.",
                "clai.mobile.draft.v1.",
                DRAFT_LEASES_PREFIX,
            ).any { key.startsWith(it) }

    /**
     * The default for at is evaluated when the event is built, so nativeAt in drainStream is the
     * time native code created the event, not the time it was drained.
     */
    private data class Event(val type: String, val data: String, val status: Int = 0, val at: Long = System.currentTimeMillis())
    /**
     * Flags are read and changed under synchronized(stream); isAborted and isEnded are volatile
     * because the OkHttp reader loop checks them without the lock. isReadyEmitted limits each
     * stream to one ready notification until the next drain.
     */
    private class StreamState(val id: String) {
        val buffer = BoundedFrameQueue<Event>()
        @Volatile var isAborted = false
        var isReadyEmitted = false
        @Volatile var isEnded = false
        var cancelRunnable: Runnable? = null
        var call: Call? = null
    }

    /**
     * Shares OkHttpClientProvider's base configuration with the HTTP cache disabled; used only for
     * event streams.
     */
    private val client by lazy {
        OkHttpClientProvider.getOkHttpClient()
            .newBuilder()
            .cache(null)
            // Event streams stay open indefinitely, so reads never time out.
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Posts the open-timeout runnables of event streams.
     */
    private val main = Handler(Looper.getMainLooper())
    private val streams = ConcurrentHashMap<String, StreamState>()

    /**
     * Ends a stream with a final error event, at most once: later calls, and calls after
     * streamClose, return at once. isEnded is set before the call is cancelled, so the onFailure
     * that cancellation triggers finds the stream ended and adds nothing.
     */
    private fun fail(stream: StreamState, message: String, status: Int = 0) {
        synchronized(stream) {
            if (stream.isAborted || stream.isEnded) return
            stream.isEnded = true
            stream.cancelRunnable?.let(main::removeCallbacks)
            stream.cancelRunnable = null
            stream.buffer.finish(Event("error", message, status))
            wake(stream)
            stream.call?.cancel()
        }
    }

    /**
     * Exact cache keys and a prefix accepted by contentKey.
     */
    private companion object {
        const val OUTBOX_KEY = "clai.mobile.outbox.v1"
        const val SNAPSHOT_INDEX_KEY = "clai.mobile.snapshot-index.v1"
        const val DRAFT_LEASES_PREFIX = "clai.mobile.draft-leases.v1."
    }

    /**
     * Maps JavaScript request ids to live calls for cancelHttp and invalidate; at most 64 entries
     * at a time.
     */
    private val httpCalls = ConcurrentHashMap<String, Call>()
    /**
     * Base client without a cache; each request derives its own builder from it to set timeouts.
     */
    private val httpClient by lazy {
        OkHttpClientProvider.getOkHttpClient().newBuilder().cache(null).build()
    }

    /**
     * Shared by httpRequest and httpRequestBudgeted; timeoutMs is the remaining budget in
     * milliseconds. The promise always settles: either rejected before dispatch, or through one of
     * the callbacks.
     */
    private fun httpWithinBudget(
        id: String,
        url: String,
        method: String,
        headers: ReadableMap,
        body: String?,
        timeoutMs: Long,
        promise: Promise,
    ) {
        try {
            // An already-expired deadline never reaches the network.
            if (timeoutMs <= 0) {
                promise.reject("request_timeout", "Request deadline exceeded before native dispatch")
                return
            }
            NetworkLifecycle.refreshActiveNetwork()
            val request = Request.Builder().url(url)
            var contentType = "application/json"
            // Only headers with string values are copied. The last header matching Content-Type
            // case-insensitively sets the body media type, which defaults to JSON.
            val iterator = headers.keySetIterator()
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                val value = headers.getString(key) ?: continue
                request.header(key, value)
                if (key.equals("Content-Type", ignoreCase = true)) contentType = value
            }
            // GET and HEAD carry no body; other methods send an empty one when omitted.
            val bodyValue = if (method == "GET" || method == "HEAD") {
                null
            } else {
                (body ?: "").toRequestBody(contentType.toMediaType())
            }
            // The budget is clamped to between 1 ms and 120 s (300000 becomes 120000). It bounds
            // the whole call, body included, as well as connect and each read.
            val effectiveTimeout = timeoutMs.coerceIn(1L, 120_000L)
            val builtRequest = request.method(method, bodyValue).build()
            val clientBuilder = httpClient.newBuilder()
                .connectTimeout(effectiveTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(effectiveTimeout, TimeUnit.MILLISECONDS)
                .callTimeout(effectiveTimeout, TimeUnit.MILLISECONDS)
            // Timing is captured only for paths containing /rtc/offer; a phase timestamp stays 0
            // when the call ended before that phase was reached.
            if (builtRequest.url.encodedPath.contains("/rtc/offer")) {
                clientBuilder.eventListener(object : EventListener() {
                    private val startedAt = System.currentTimeMillis()
                    private var connectAt = 0L
                    private var requestAt = 0L
                    private var headersAt = 0L
                    override fun connectStart(
                        call: Call,
                        inetSocketAddress: InetSocketAddress,
                        proxy: Proxy,
                    ) { connectAt = System.currentTimeMillis() }
                    override fun requestHeadersEnd(call: Call, request: Request) {
                        requestAt = System.currentTimeMillis()
                    }
                    override fun responseHeadersEnd(
                        call: Call,
                        response: Response,
                    ) { headersAt = System.currentTimeMillis() }
                    // Goes through recordTrace, so the row is subject to its size limit and phase
                    // check like rows recorded from JavaScript.
                    private fun record(failed: Boolean, cancelled: Boolean) {
                        // Timing row for the signaling offer call.
                        recordTrace(
                            JSONObject()
                                .put("id", "signal-$id")
                                .put("phase", "signal-http")
                                .put("startedAt", startedAt)
                                .put("connectAt", connectAt)
                                .put("requestAt", requestAt)
                                .put("headersAt", headersAt)
                                .put("endedAt", System.currentTimeMillis())
                                .put("failed", failed)
                                .put("cancelled", cancelled)
                                .put("networkGeneration", NetworkLifecycle.generation)
                                .toString(),
                        )
                    }
                    // callEnd marks a completed call; callFailed also records whether the failure
                    // came from cancellation, for example through cancelHttp.
                    override fun callEnd(call: Call) { record(false, false) }
                    override fun callFailed(call: Call, ioe: IOException) {
                        record(true, call.isCanceled())
                    }
                })
            }
            val okCall = clientBuilder.build().newCall(builtRequest)
            // The capacity check and the insert run under one lock, so concurrent callers cannot
            // push the map past 64; a repeated id replaces the earlier call's entry.
            synchronized(httpCalls) {
                if (httpCalls.size >= 64) {
                    promise.reject("http_busy", "Too many active requests")
                    return
                }
                httpCalls[id] = okCall
            }
            okCall.enqueue(object : Callback {
                // Network failures and cancellations both reject with http_failed.
                override fun onFailure(call: Call, error: IOException) {
                    httpCalls.remove(id)
                    promise.reject("http_failed", error.message ?: "HTTP request failed", error)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // The body is read in chunks of up to 8 KiB and aborted once more than 16
                        // MiB has arrived. Non-2xx statuses still resolve, so JavaScript must
                        // inspect status.
                        response.use {
                            val buffer = Buffer()
                            val source = it.body?.source()
                            if (source != null) {
                                var total = 0L
                                while (true) {
                                    val read = source.read(buffer, 8192)
                                    if (read == -1L) break
                                    total += read
                                    if (total > 16 * 1024 * 1024) throw IOException("http_response_too_large")
                                }
                            }
                            val result = Arguments.createMap()
                            result.putInt("status", it.code)
                            result.putString("statusText", it.message)
                            result.putString("body", buffer.readUtf8())
                            val responseHeaders = Arguments.createMap()
                            // Response.header returns the last value for a name, so a repeated
                            // header reports only its last value.
                            it.headers.names().forEach { name -> responseHeaders.putString(name, it.header(name)) }
                            result.putMap("headers", responseHeaders)
                            promise.resolve(result)
                        }
                    } catch (error: Exception) {
                        promise.reject("http_failed", error.message ?: "HTTP body failed", error)
                    } finally {
                        // The id is released whichever way the body handling ends.
                        httpCalls.remove(id)
                    }
                }
            })
        } catch (error: Exception) {
            // Covers synchronous failures such as a malformed URL or an unparsable Content-Type,
            // before or around dispatch.
            httpCalls.remove(id)
            promise.reject("http_failed", error.message, error)
        }
    }

    /**
     * timeoutMs is a relative budget from JavaScript, truncated to whole milliseconds.
     */
    @ReactMethod
    fun httpRequest(
        id: String,
        url: String,
        method: String,
        headers: ReadableMap,
        body: String?,
        timeoutMs: Double,
        promise: Promise,
    ) = httpWithinBudget(id, url, method, headers, body, timeoutMs.toLong(), promise)

    /**
     * deadlineMs is an absolute wall-clock time in epoch milliseconds, converted to the time
     * remaining: a deadline 1500 ms ahead gives a 1500 ms budget, and a past deadline gives a
     * non-positive one that is rejected with request_timeout.
     */
    @ReactMethod
    fun httpRequestBudgeted(
        id: String,
        url: String,
        method: String,
        headers: ReadableMap,
        body: String?,
        deadlineMs: Double,
        promise: Promise,
    ) = httpWithinBudget(
        id,
        url,
        method,
        headers,
        body,
        deadlineMs.toLong() - System.currentTimeMillis(),
        promise,
    )

    /**
     * Unknown ids do nothing. A cancelled call rejects its promise through onFailure.
     */
    @ReactMethod
    fun cancelHttp(id: String) {
        httpCalls.remove(id)?.cancel()
    }

    /**
     * Cancels HTTP calls, closes event and data-channel streams, then stops both executors;
     * shutdown does not interrupt tasks that were already queued.
     */
    override fun invalidate() {
        httpCalls.values.forEach(Call::cancel)
        httpCalls.clear()
        closeAllStreams()
        writer.shutdown()
        cacheIo.shutdown()
        // Release the process singleton only when the invalidated module still
        // owns it. A replacement instance may have installed itself already.
        if (NetworkLifecycle.warmupModule === this) NetworkLifecycle.warmupModule = null
        super.invalidate()
    }

    /**
     * Callers hold the stream's lock. Emits the stream id once whenever undrained events exist; if
     * emitting fails, the stream is closed so events do not pile up with no reader.
     */
    private fun wake(stream: StreamState) {
        if (stream.isAborted || stream.isReadyEmitted || stream.buffer.isEmpty()) return
        stream.isReadyEmitted = true
        try {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("clai.sse.ready", stream.id)
        } catch (_: Exception) { streamClose(stream.id) }
    }

    /**
     * Called synchronously from JavaScript after a ready event; returns up to 32 events. Resetting
     * the flag and calling wake emits another ready event right away if events remain: 70 queued
     * events drain as 32, 32 and 6.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun drainStream(id: String): WritableArray {
        val events = Arguments.createArray()
        // Unknown or closed ids give an empty array, as do aborted streams.
        val stream = streams[id] ?: return events
        synchronized(stream) {
            if (stream.isAborted) return events
            stream.buffer.take(32).forEach {
                val event = Arguments.createMap()
                event.putString("type", it.type)
                event.putString("data", it.data)
                event.putInt("xhrStatus", it.status)
                event.putDouble("nativeAt", it.at.toDouble())
                events.pushMap(event)
            }
            stream.isReadyEmitted = false
            wake(stream)
        }
        return events
    }

    /**
     * Holding the streams lock makes closing an old stream and registering its replacement under
     * the same id one atomic step.
     */
    private fun openStreamWithinBudget(
        id: String,
        url: String,
        headers: ReadableMap,
        timeoutMs: Long,
    ) {
        synchronized(streams) {
            streamClose(id)
            val stream = StreamState(id)
            streams[id] = stream
            // The state is registered before failing, so JavaScript can still drain the error
            // event for a stream that never opened.
            if (timeoutMs <= 0) {
                fail(stream, "native_stream_open_timeout")
                return
            }
            // A backgrounded process must not open a new stream.
            if (!NetworkLifecycle.active) {
                fail(stream, "native_stream_background")
                return
            }
            try {
                val request = Request.Builder().url(url).header("Cache-Control", "no-store").get()
                val iterator = headers.keySetIterator()
                while (iterator.hasNextKey()) {
                    val key = iterator.nextKey()
                    headers.getString(key)?.let { request.header(key, it) }
                }
                // The timer is removed only when the first data frame is dispatched, so timeoutMs
                // covers connecting, the response headers and the first event together.
                stream.cancelRunnable = Runnable { fail(stream, "native_stream_open_timeout") }
                main.postDelayed(stream.cancelRunnable!!, timeoutMs)
                val call = client.newCall(request.build())
                stream.call = call
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, error: IOException) {
                        fail(stream, error.message ?: "native_stream_error")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            // A non-2xx response ends the stream with its status: 401 becomes
                            // "HTTP 401" with xhrStatus 401.
                            if (!it.isSuccessful) {
                                fail(stream, "HTTP ${it.code}", it.code)
                                return
                            }
                            push(stream, Event("open", ""))
                            val block = StringBuilder()
                            // A blank line dispatches the buffered data lines as one event and
                            // resets the type to "message"; lines other than event: and data: are
                            // ignored. For example, "event: delta", "data: a", "data: b" and a
                            // blank line produce Event("delta", "a\nb").
                            var event = "message"
                            try {
                                val source = it.body?.source() ?: throw IOException("empty_stream")
                                while (!stream.isAborted && !stream.isEnded) {
                                    val line = source.readUtf8Line() ?: break
                                    if (line.isEmpty()) {
                                        if (block.isNotEmpty()) {
                                            stream.cancelRunnable?.let(main::removeCallbacks)
                                            stream.cancelRunnable = null
                                            push(stream, Event(event, block.toString().removeSuffix("\n")))
                                        }
                                        block.setLength(0)
                                        event = "message"
                                    } else when {
                                        line.startsWith("event:") -> event = line.substring(6).trim()
                                        line.startsWith("data:") -> {
                                            block.append(line.substring(5).removePrefix(" ")).append('\n')
                                            // A frame larger than 256 KiB ends the stream with
                                            // native_stream_frame_too_large.
                                            if (block.length > 256 * 1024) throw IOException("native_stream_frame_too_large")
                                        }
                                    }
                                }
                                // Reached at the end of the body or after an abort; after
                                // streamClose, fail returns without adding an event.
                                fail(stream, "native_stream_end")
                            } catch (error: Exception) {
                                // Includes the IOException raised when the call is cancelled,
                                // which fail ignores once the stream has ended or been aborted.
                                fail(stream, error.message ?: "native_stream_error")
                            }
                        }
                    }
                })
            } catch (error: Exception) {
                fail(stream, error.message ?: "native_stream_error")
            }
        }
    }

    /**
     * Opens with a fixed 5 s open budget.
     */
    @ReactMethod
    fun streamOpen(id: String, url: String, headers: ReadableMap) =
        openStreamWithinBudget(id, url, headers, 5000L)

    /**
     * The remaining time until the wall-clock deadline is capped at 5 s: a deadline 12 s away
     * gives 5000 ms, one 2 s away gives about 2000 ms, and a past deadline fails at once.
     */
    @ReactMethod
    fun streamOpenBudgeted(id: String, url: String, headers: ReadableMap, deadlineMs: Double) =
        openStreamWithinBudget(
            id,
            url,
            headers,
            (deadlineMs.toLong() - System.currentTimeMillis()).coerceAtMost(5_000L),
        )

    /**
     * The event's data length is passed along with it; when offer returns false nothing is woken.
     * Wake runs under the stream lock because drainStream and fail change the same flag.
     */
    private fun push(stream: StreamState, event: Event) {
        if (!stream.buffer.offer(event, event.data.length)) return
        synchronized(stream) {
            if (!stream.isAborted) wake(stream)
        }
    }

    /**
     * Removing the entry first makes later drains return nothing. Setting isAborted stops the
     * reader loop and makes fail a no-op, so a closed stream emits no further events.
     */
    @ReactMethod
    fun streamClose(id: String) {
        val stream = streams.remove(id) ?: return
        synchronized(stream) {
            stream.isAborted = true
            stream.buffer.close()
            stream.cancelRunnable?.let(main::removeCallbacks)
            stream.cancelRunnable = null
            stream.call?.cancel()
        }
    }

    // QA tracing is enabled only for the debuggable v3test package.
    private fun qaTracingAllowed(): Boolean =
        context.packageName == "com.pelretor.app.v3test" &&
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Blocking snapshot for JavaScript; numbers are sent as doubles because bridge numbers are
     * doubles. The hash counters appear only when QA tracing is allowed.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getProof(): WritableMap {
        val proof = NetworkLifecycle.proof
        val map = Arguments.createMap()
        map.putBoolean("ok", proof.ok)
        map.putDouble("endedAt", proof.endedAt.toDouble())
        map.putBoolean("foreground", NetworkLifecycle.active)
        map.putBoolean("qaTracingAllowed", qaTracingAllowed())
        if (qaTracingAllowed()) {
            map.putDouble("contentHashSuccessCalls", contentHashSuccessCalls.get().toDouble())
            map.putDouble("contentHashFailureCalls", contentHashFailureCalls.get().toDouble())
            map.putDouble("contentReadHashSuccessCalls", contentReadHashSuccessCalls.get().toDouble())
            map.putDouble("contentReadHashFailureCalls", contentReadHashFailureCalls.get().toDouble())
        }
        map.putDouble("foregroundAt", NetworkLifecycle.connectedAt.toDouble())
        map.putDouble("networkGeneration", NetworkLifecycle.generation.toDouble())
        map.putDouble("lifecycleGeneration", NetworkLifecycle.idleGeneration.toDouble())
        // Monotonic clock, not a wall-clock timestamp.
        map.putDouble("monotonicNow", NetworkLifecycle.elapsedRealtime().toDouble())
        map.putDouble("poolResetAt", NetworkLifecycle.lastResetAt.toDouble())
        map.putString("lanBaseUrl", proof.lanBaseUrl)
        map.putString("nonce", proof.nonce)
        map.putInt("webViewsPaused", NetworkLifecycle.pausedWebViews)
        map.putInt("webViewsResumed", NetworkLifecycle.resumedWebViews)
        map.putDouble("cloudWarmAt", NetworkLifecycle.lastProbeAt.toDouble())
        map.putBoolean("cloudWarmOk", NetworkLifecycle.probeSucceeded)
        map.putDouble("applicationStartedAt", NetworkLifecycle.applicationStartedAt.toDouble())
        map.putDouble("rtcInitStartedAt", WebRTCPackage.getModuleStartTime().toDouble())
        map.putDouble("rtcInitFinishedAt", WebRTCPackage.getModuleEndTime().toDouble())
        return map
    }

    /**
     * Hashing runs on cacheIo, off the JavaScript thread and in order with other cache operations;
     * the success counter is incremented after resolve.
     */
    @ReactMethod
    fun hashContentCacheValue(value: String, promise: Promise) {
        cacheIo.execute {
            try {
                promise.resolve(CacheKeyHasher.sha256Utf8(value))
                if (qaTracingAllowed()) contentHashSuccessCalls.incrementAndGet()
            } catch (error: Exception) {
                if (qaTracingAllowed()) contentHashFailureCalls.incrementAndGet()
                promise.reject("cache_hash_failed", error.message, error)
            }
        }
    }

    /**
     * A missing entry resolves null; an invalid key or I/O error rejects with cache_read_failed.
     */
    @ReactMethod
    fun readContentCache(key: String, promise: Promise) {
        cacheIo.execute {
            try {
                promise.resolve(
                    try { contentFile(key).readFully().toString(Charsets.UTF_8) }
                    catch (_: FileNotFoundException) { null },
                )
            } catch (error: Exception) {
                promise.reject("cache_read_failed", error.message, error)
            }
        }
    }

    /**
     * Resolves the value together with its SHA-256 digest, or both as null when nothing is stored.
     * A hashing error is counted as a hash failure and rethrown, so it also counts as a read-hash
     * failure and rejects.
     */
    @ReactMethod
    fun readContentCacheWithHash(key: String, promise: Promise) {
        cacheIo.execute {
            try {
                val value = try { contentFile(key).readFully().toString(Charsets.UTF_8) }
                    catch (_: FileNotFoundException) { null }
                val digest = value?.let {
                    try {
                        CacheKeyHasher.sha256Utf8(it).also {
                            if (qaTracingAllowed()) contentHashSuccessCalls.incrementAndGet()
                        }
                    } catch (error: Exception) {
                        if (qaTracingAllowed()) contentHashFailureCalls.incrementAndGet()
                        throw error
                    }
                }
                promise.resolve(Arguments.createMap().apply {
                    if (value == null) {
                        putNull("value")
                        putNull("digest")
                    } else {
                        putString("value", value)
                        putString("digest", digest)
                    }
                })
                if (digest != null && qaTracingAllowed()) {
                    contentReadHashSuccessCalls.incrementAndGet()
                }
            } catch (error: Exception) {
                if (qaTracingAllowed()) contentReadHashFailureCalls.incrementAndGet()
                promise.reject("cache_read_hash_failed", error.message, error)
            }
        }
    }

    /**
     * The 16 MiB limit applies to the UTF-8 bytes, not characters. AtomicFile writes to a new file
     * and commits it in finishWrite, and the stored bytes are then read back and compared.
     */
    @ReactMethod
    fun writeContentCache(key: String, value: String, promise: Promise) {
        cacheIo.execute {
            var output: FileOutputStream? = null
            var file: AtomicFile? = null
            try {
                val encoded = value.toByteArray(Charsets.UTF_8)
                if (encoded.size > 16 * 1024 * 1024) {
                    throw IllegalArgumentException("cache_value_too_large")
                }
                file = contentFile(key)
                output = file.startWrite()
                output.write(encoded)
                file.finishWrite(output)
                // Committed; a failed verification below leaves the file as written.
                output = null
                if (!file.readFully().contentEquals(encoded)) {
                    throw IOException("cache_verification_failed")
                }
                promise.resolve(null)
            } catch (error: Exception) {
                // output is non-null only before finishWrite, so rollback happens only for writes
                // that were never committed.
                output?.let { file?.failWrite(it) }
                promise.reject("cache_write_failed", error.message, error)
            }
        }
    }

    /**
     * AtomicFile.delete also removes its backup; deleting an absent key resolves normally, and
     * only a base file that still exists rejects.
     */
    @ReactMethod
    fun deleteContentCache(key: String, promise: Promise) {
        cacheIo.execute {
            try {
                val file = contentFile(key)
                file.delete()
                if (file.baseFile.exists()) {
                    throw IOException("cache_delete_failed")
                }
                promise.resolve(null)
            } catch (error: Exception) {
                promise.reject("cache_delete_failed", error.message, error)
            }
        }
    }

    /**
     * Lists only key names, never values, from the SecureStore preferences: the "key_v1-" prefix
     * is stripped, keys outside the content-cache whitelist are dropped, and the result is sorted
     * for a stable order.
     */
    @ReactMethod
    fun listLegacyContentCacheKeys(promise: Promise) {
        cacheIo.execute {
            try {
                val keys = Arguments.createArray()
                context.getSharedPreferences("SecureStore", android.content.Context.MODE_PRIVATE)
                    .all
                    .keys
                    .map { it.removePrefix("key_v1-") }
                    .filter(::contentKey)
                    .sorted()
                    .forEach(keys::pushString)
                promise.resolve(keys)
            } catch (error: Exception) {
                promise.reject("cache_migration_failed", error.message, error)
            }
        }
    }

    /**
     * The module name JavaScript uses to find this module.
     */
    override fun getName(): String = "ClaiNetworkWarmup"

    /**
     * A plain HashMap; every access holds synchronized(dcStreams).
     */
    private val dcStreams = HashMap<String, DcStream>()
    private data class DcStream(val peerId: Int, val tag: String, val requestId: String)

    // Registered with the process lifecycle only once every field is initialized.
    init {
        NetworkLifecycle.warmupModule = this
    }

    /**
     * Refuses while the app is not active or when the WebRTC module is unavailable. The entry is
     * registered before the payload is sent, so closeAllStreams can send a cancel for it. A
     * payload without request_id throws before anything is registered or sent, and a repeated key
     * replaces the earlier entry.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun openDcStream(key: String, peerId: Int, tag: String, json: String): Boolean {
        synchronized(dcStreams) {
            // Registration and send share the lock held by closeAllStreams.
            if (!NetworkLifecycle.active) return false
            val module = context.getNativeModule(WebRTCModule::class.java) ?: return false
            dcStreams[key] = DcStream(peerId, tag, JSONObject(json).getString("request_id"))
            module.dataChannelSend(peerId, tag, json, "text")
            return true
        }
    }

    /**
     * Drops the entry so closeAllStreams sends no cancel for it.
     */
    @ReactMethod
    fun unregisterDcStream(key: String) =
        synchronized(dcStreams) { dcStreams.remove(key); Unit }

    /**
     * Closes every event stream from a copy of the ids, then sends one cancel message per
     * registered data-channel request; send failures and a missing WebRTC module are ignored, and
     * the registry is cleared either way.
     */
    fun closeAllStreams() {
        synchronized(streams) {
            streams.keys.toList().forEach(::streamClose)
        }
        synchronized(dcStreams) {
            if (dcStreams.isNotEmpty()) {
                val module = try {
                    context.getNativeModule(WebRTCModule::class.java)
                } catch (_: Exception) {
                    null
                }
                dcStreams.values.forEach { stream ->
                    val cancel = JSONObject()
                        .put("type", "cancel")
                        .put("request_id", stream.requestId)
                        .toString()
                    if (module != null) {
                        try {
                            module.dataChannelSend(
                                stream.peerId,
                                stream.tag,
                                cancel,
                                "text",
                            )
                        } catch (_: Exception) {
                        }
                    }
                }
                dcStreams.clear()
            }
        }
    }

    /**
     * Records an app-request row only in QA builds, and only when path, build, start time and
     * duration pass validation; any parse error drops the report. Only the first four routes are
     * checked, keeping lan, dc and tunnel. at 5000 with ms 250 gives endedAt 5250 and an id such
     * as "app-5000-1".
     */
    @ReactMethod
    fun recordAppRequest(json: String) {
        if (!qaTracingAllowed() || json.length > 2048) return
        try {
            val input = JSONObject(json)
            val path = input.getString("path")
            if (!Regex("^/agent/ext/[a-z0-9][a-z0-9._-]{0,80}/(run|relay-read|data-version)$").matches(path)) return
            val build = input.getString("build")
            if (!Regex("^test-[0-9a-f]{7,40}-p[0-9]+$").matches(build)) return
            val startedAt = input.getLong("at")
            val elapsed = input.getLong("ms")
            if (startedAt <= 0 || elapsed < 0 || elapsed > 120_000) return
            val routes = JSONArray()
            val rawRoutes = input.optJSONArray("routes") ?: JSONArray()
            for (index in 0 until minOf(rawRoutes.length(), 4)) {
                val route = rawRoutes.optString(index)
                if (route in listOf("lan", "dc", "tunnel")) routes.put(route)
            }
            recordTrace(
                JSONObject()
                    .put("id", "app-$startedAt-${appRequestSequence.incrementAndGet()}")
                    .put("phase", "app-request")
                    .put("build", build)
                    .put("path", path)
                    .put("startedAt", startedAt)
                    .put("endedAt", startedAt + elapsed)
                    .put("ms", elapsed)
                    .put("bytes", input.optLong("bytes").coerceAtLeast(0L))
                    .put("routes", routes)
                    .put("status", if (input.isNull("status")) JSONObject.NULL else input.getInt("status"))
                    .put("businessOk", if (input.isNull("businessOk")) JSONObject.NULL else input.getBoolean("businessOk"))
                    .put("failed", input.optBoolean("error"))
                    .toString(),
            )
        } catch (_: Exception) {}
    }

    /**
     * Input over 16 KiB, unparsable JSON or an unknown phase drops the row; an accepted row stores
     * the caller's original JSON string.
     */
    @ReactMethod
    fun recordTrace(json: String) {
        if (json.length > 16 * 1024) return
        try {
            val entry = JSONObject(json)
            TraceUploader.parseRowType(entry.optString("phase"))?.let {
                traceBuffer.enqueue(
                    TraceUploader.TraceRow(
                        entry.optString("id"),
                        it,
                        json,
                    ),
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * Blocking snapshot on the monotonic clock; the foreground and start fields are omitted while
     * NetworkLifecycle reports 0 for them.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getLifecycleProof(): WritableMap {
        val proof = Arguments.createMap()
        proof.putDouble("generation", NetworkLifecycle.idleGeneration.toDouble())
        proof.putBoolean("foreground", NetworkLifecycle.active)
        proof.putDouble("monotonicNow", NetworkLifecycle.elapsedRealtime().toDouble())
        proof.putString("clockSource", "android-elapsed-realtime")
        proof.putDouble("resolutionMs", 1.0)
        if (NetworkLifecycle.connectedElapsed > 0L) {
            proof.putDouble("foregroundMonotonic", NetworkLifecycle.connectedElapsed.toDouble())
        }
        if (NetworkLifecycle.startedElapsed > 0L) {
            proof.putDouble("applicationStartedMonotonic", NetworkLifecycle.startedElapsed.toDouble())
        }
        proof.putDouble("backgroundGraceMs", 15000.0)
        return proof
    }
}
