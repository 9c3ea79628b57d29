/*
 * Serves byte ranges of assets over a local HTTP listener and keeps the 32 KiB chunks it has
 * fetched in a size-limited disk cache. A listener thread accepts sockets and hands each one to a
 * pool of four workers. Each worker parses the request line, checks the path token, looks up the
 * stream id, reads an optional Range header and then writes the body chunk by chunk. fetchChunk
 * tries readChunk first. On a miss it registers a Pending entry, calls request, and waits up to 30
 * seconds for completeChunk to resolve it; completeChunk also stores the bytes with writeChunk.
 * The maps and cacheBytes are guarded by lock, and the disk budget is recomputed from usable space
 * at most every five seconds, evicting the least recently used chunk files.
 */
package app.share

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The request callback receives requestId, streamId, assetId, offset and length. The data must
 * come back through completeChunk with the same requestId.
 */
internal class AssetRangeCache(
    private val cacheDir: File,
    private val request: (Map<String, Any?>) -> Unit,
) : Closeable {
    private val lock = Any()
    /**
     * This map is access-ordered, so each streams[id] lookup moves that stream to the end;
     * createStream drops the first key, the least recently looked-up stream.
     */
    private val streams = LinkedHashMap<String, Stream>(16, 0.75f, true)
    /**
     * pendingByKey lets concurrent readers of the same chunk share one outstanding request.
     * pendingById lets completeChunk find that request. Entries are added to and removed from both
     * maps together.
     */
    private val pendingByKey = HashMap<String, Pending>()
    private val pendingById = HashMap<String, Pending>()
    /**
     * Maps each cached file name to its length and is access-ordered, so the first key is always
     * the next eviction candidate.
     */
    private var cachedFiles = LinkedHashMap<String, Long>(128, 0.75f, true)
    /**
     * Port 0 lets the system choose a free port; createStream reports the chosen port in the URL.
     */
    private val serverSocket = ServerSocket(0, 16, InetAddress.getByName(""))
    /**
     * Random per-instance token that must be the first path segment, so a URL works only for this
     * instance.
     */
    private val pathToken =
        ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "".format(it) }
    private val clients: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    /**
     * Four workers with a 16-slot queue; once both are full, execute throws
     * RejectedExecutionException and the socket is closed without a response.
     */
    private val httpPool =
        ThreadPoolExecutor(
            4,
            4,
            0,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(16),
            ThreadFactory { Thread(it, "clai-asset-http").apply { isDaemon = true } }
        )
    /**
     * Runs the per-write watchdogs; removeOnCancelPolicy drops cancelled watchdogs from the queue
     * instead of keeping them until their delay expires.
     */
    private val deadlineScheduler =
        ScheduledThreadPoolExecutor(
            1,
            ThreadFactory { Thread(it, "clai-asset-deadline").apply { isDaemon = true } }
        ).apply { removeOnCancelPolicy = true }
    private val requestCount = java.util.concurrent.atomic.AtomicLong()
    private val bytesServed = java.util.concurrent.atomic.AtomicLong()
    private val hitCount = java.util.concurrent.atomic.AtomicLong()
    private val missCount = java.util.concurrent.atomic.AtomicLong()
    private val errorCount = java.util.concurrent.atomic.AtomicLong()
    /**
     * Sum of the cached file lengths, each including its 32-byte digest, changed only under lock.
     */
    private var cacheBytes = 0L
    /**
     * Starts at the smallest budget until refreshBudgetLocked measures the disk.
     */
    private var maxBytes = sizeLimitFor(0)
    /**
     * nanoTime of the last budget scan; null forces the first call to scan.
     */
    private var lastScan: Long? = null

    /**
     * Read without the lock by the listener and the transfer loops, so it must be volatile.
     */
    @Volatile
    private var closed = false

    init {
        cacheDir.mkdirs()
        // Indexes chunk files left on disk, oldest modification first, so their insertion order
        // matches least-recently-used order. Leftover .tmp and other files are not indexed.
        cacheDir.listFiles().orEmpty()
            .filter { candidate: File -> candidate.name.matches(Regex("[0-9a-f]{64}_[0-9]+\\.chunk")) }
            .sortedWith(Comparator.comparingLong(File::lastModified))
            .forEach {
                cachedFiles[it.name] = it.length()
                cacheBytes += it.length()
            }
        // Measures the budget right away, which also evicts files already over it.
        synchronized(lock) { refreshBudgetLocked() }
        Thread({
            while (!closed) {
                try {
                    // Blocks until a connection arrives; close() closes serverSocket so this
                    // throws and the loop can end.
                    val socket = serverSocket.accept()
                    clients.add(socket)
                    try {
                        httpPool.execute {
                            try {
                                socket.soTimeout = 15_000
                                val input = BufferedInputStream(socket.getInputStream())
                                val output = BufferedOutputStream(socket.getOutputStream(), 32 * 1024)
                                val requestLine =
                                    readLine(input).split(' ')
                                // A malformed request line ends the connection without a response;
                                // the finally block closes the socket.
                                if (requestLine.size != 3) return@execute
                                if (requestLine[0] != "GET" && requestLine[0] != "HEAD") {
                                    writeResponse(output, 405, 0)
                                    return@execute
                                }
                                // "/token/id" splits into ["", token, id], so exactly three parts
                                // are required; "/token/a/b" gives four and gets 404.
                                val target = requestLine[1].substringBefore('?').split('/')
                                if (target.size != 3 || target[1] != pathToken) {
                                    writeResponse(output, 404, 0)
                                    return@execute
                                }
                                val streamId = target[2]
                                val stream = synchronized(lock) { streams[streamId] }
                                    ?: run {
                                        writeResponse(output, 404, 0)
                                        return@execute
                                    }
                                // Headers are read up to the blank line, and only Range is kept
                                // (the last one wins). The 64 KiB cap counts characters without
                                // line breaks.
                                var rangeHeader: String? = null
                                var headerBytes = 0
                                while (true) {
                                    val line = readLine(input)
                                    if (line.isEmpty()) break
                                    headerBytes += line.length
                                    if (headerBytes > 64 * 1024) return@execute
                                    if (line.startsWith("Range:", true)) rangeHeader = line.substringAfter(':').trim()
                                }
                                requestCount.incrementAndGet()
                                // The default is the whole body; for a zero-size stream end is -1,
                                // so length is 0.
                                var start = 0L
                                var end = stream.size - 1
                                if (rangeHeader != null) {
                                    // Only a single range is accepted; a list such as
                                    // "bytes=0-1,5-9" or an empty size gets 416.
                                    val match = Regex("^bytes=(\\d*)-(\\d*)$").find(rangeHeader)
                                    if (match == null || stream.size == 0L) {
                                        writeResponse(output, 416, 0, listOf("Content-Range: bytes */${stream.size}"))
                                        return@execute
                                    }
                                    val left = match.groupValues[1]
                                    val right = match.groupValues[2]
                                    // Suffix form: "bytes=-500" on a 1000-byte stream gives start
                                    // 500 and end 999; a suffix larger than the size starts at 0.
                                    // "bytes=-" fails toLongOrNull and gets 416.
                                    if (left.isEmpty()) {
                                        val suffix = right.toLongOrNull()
                                            ?: run {
                                                writeResponse(output, 416, 0)
                                                return@execute
                                            }
                                        if (suffix <= 0) {
                                            writeResponse(output, 416, 0)
                                            return@execute
                                        }
                                        start = kotlin.math.max(0L, stream.size - suffix)
                                    } else {
                                        // "bytes=100-" keeps end at size-1; "bytes=100-5000" on
                                        // 1000 bytes clamps end to 999. Numbers that overflow Long
                                        // become -1 and are rejected below.
                                        start = left.toLongOrNull() ?: -1
                                        if (right.isNotEmpty()) end = java.lang.Math.min(right.toLongOrNull() ?: -1, end)
                                    }
                                    if (start < 0 || start >= stream.size || end < start) {
                                        writeResponse(output, 416, 0, listOf("Content-Range: bytes */${stream.size}"))
                                        return@execute
                                    }
                                }
                                // The asset id serves as the ETag.
                                val headers = mutableListOf(
                                    "Content-Type: ${stream.mime}",
                                    "Accept-Ranges: bytes",
                                    "ETag: \"${stream.assetId}\"",
                                    "Cache-Control: private, no-store"
                                )
                                if (rangeHeader != null) headers.add("Content-Range: bytes $start-$end/${stream.size}")
                                val length = end - start + 1
                                writeResponse(output, if (rangeHeader == null) 200 else 206, kotlin.math.max(0, length), headers)
                                // HEAD gets the same status and headers but no body.
                                if (requestLine[0] == "HEAD") return@execute
                                var position = start
                                // Each pass reads the aligned chunk that holds position; position
                                // 40000 uses chunkStart 32768 and offsetInChunk 7232.
                                while (!closed && position <= end) {
                                    // Checking identity before and after the fetch aborts the
                                    // transfer once the stream was removed, evicted or closed,
                                    // even mid-body.
                                    if (synchronized(lock) { streams[streamId] } !== stream) throw IOException("asset_stream_closed")
                                    val chunkStart = (position / (32 * 1024L)) * (32 * 1024L)
                                    val chunk = fetchChunk(streamId, stream, chunkStart)
                                    if (synchronized(lock) { streams[streamId] } !== stream) throw IOException("asset_stream_closed")
                                    val offsetInChunk = (position - chunkStart).toInt()
                                    // Writes only up to the end of this chunk or of the requested
                                    // range, whichever comes first.
                                    val writeLength = java.lang.Math.min(chunk.size - offsetInChunk, (end - position + 1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                                    // Closes the socket if a single write stalls for too long.
                                    val watchdog = deadlineScheduler.schedule(Runnable { closeQuietly(socket) }, 30, TimeUnit.SECONDS)
                                    try {
                                        output.write(chunk, offsetInChunk, writeLength)
                                        output.flush()
                                    } finally {
                                        watchdog.cancel(false)
                                    }
                                    position += writeLength
                                    bytesServed.addAndGet(writeLength.toLong())
                                }
                            } catch (_: Exception) {
                            } finally {
                                clients.remove(socket)
                                closeQuietly(socket)
                            }
                        }
                    } catch (_: RejectedExecutionException) {
                        clients.remove(socket)
                        socket.close()
                    }
                } catch (_: IOException) {
                    // Outside close(), an accept failure is ignored and the loop keeps accepting.
                    if (closed) return@Thread
                }
            }
        }, "clai-asset-listen").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Returns the stream id and a URL that includes the token. The asset id must be 64 lowercase
     * hex characters, the form the chunk file names use.
     */
    fun createStream(assetId: String, size: Long, mime: String): Map<String, String> {
        if (!assetId.matches(Regex("[0-9a-f]{64}")) || size < 0) {
            throw IllegalArgumentException("invalid_asset")
        }
        val streamId = UUID.randomUUID().toString()
        synchronized(lock) {
            if (closed) throw IllegalStateException("asset_server_closed")
            refreshBudgetLocked()
            // With 64 streams held, the least recently looked-up one is dropped; its running
            // transfers stop at their next identity check.
            if (streams.size >= 64) {
                streams.remove(streams.keys.first())
            }
            streams[streamId] =
                Stream(
                    assetId,
                    size,
                    if (mime.matches(Regex(""))) mime else "application/octet-stream",
                )
        }
        return mapOf("streamId" to streamId, "url" to "http://127.0.0.1:${serverSocket.localPort}/$pathToken/$streamId")
    }

    /**
     * Unknown ids are ignored. Active transfers stop at their next check, but chunk requests
     * already sent stay pending until they complete or time out.
     */
    fun removeStream(streamId: String) {
        synchronized(lock) { streams.remove(streamId) }
    }

    /**
     * Ids not present, such as late replies after the waiters gave up, are ignored. A missing
     * payload, an error or a length mismatch fails the future for every reader of that chunk. The
     * entry itself is removed by the waiting fetchChunk, not here.
     */
    fun completeChunk(id: String, bytes: ByteArray?, error: String?) {
        val pending = synchronized(lock) { pendingById[id] } ?: return
        if (error != null || bytes == null || bytes.size != pending.length) {
            pending.future.completeExceptionally(IOException(error ?: "asset_chunk_size_mismatch"))
            return
        }
        // A failed cache write is only counted; the bytes are still delivered to the readers.
        try {
            writeChunk(pending.key, bytes)
        } catch (_: Exception) {
            errorCount.incrementAndGet()
        }
        pending.future.complete(bytes)
    }

    /**
     * Taken under lock so pending and cacheBytes match each other; the counters are atomics read
     * at the same moment.
     */
    fun stats(): Map<String, Any> =
        synchronized(lock) {
            mapOf(
                "requests" to requestCount.get(),
                "bytes" to bytesServed.get(),
                "hits" to hitCount.get(),
                "misses" to missCount.get(),
                "pending" to pendingById.size,
                "cacheBytes" to cacheBytes,
                "cacheErrors" to errorCount.get(),
            )
        }

    /**
     * closed is set first so the loops stop. Closing the server socket unblocks accept, closing
     * the clients interrupts blocked I/O, and shutdownNow interrupts workers waiting on futures.
     * Finally every pending future is failed. Files on disk are kept.
     */
    override fun close() {
        closed = true
        serverSocket.close()
        clients.forEach {
            try {
                it.close()
            } catch (_: IOException) {
            }
        }
        httpPool.shutdownNow()
        deadlineScheduler.shutdownNow()
        synchronized(lock) {
            pendingById.values.forEach { it.future.completeExceptionally(IOException("asset_server_closed")) }
            pendingById.clear()
            pendingByKey.clear()
            streams.clear()
        }
    }

    /**
     * Each chunk is 32768 bytes except the last one. A 100000-byte asset at offset 98304 gives
     * 1696 bytes. The key is the same file name that init recognises.
     */
    private fun fetchChunk(streamId: String, stream: Stream, offset: Long): ByteArray {
        val length = java.lang.Math.min(32L * 1024, stream.size - offset).toInt()
        val key = "${stream.assetId}_$offset.chunk"
        readChunk(key, length)?.let {
            hitCount.incrementAndGet()
            return it
        }
        // Readers of the same chunk share one pending request; only its creator asks for the data.
        val (pending, created) =
            synchronized(lock) {
                val existing = pendingByKey[key]
                if (existing != null) {
                    existing to false
                } else {
                    // At most 16 distinct chunk requests can be outstanding; beyond that the
                    // exception ends the requesting connection.
                    if (pendingById.size >= 16 || closed) throw IllegalStateException("asset_stream_busy")
                    Pending(UUID.randomUUID().toString(), key, length, CompletableFuture()).also {
                        pendingByKey[key] = it
                        pendingById[it.id] = it
                    } to true
                }
            }
        if (created) {
            missCount.incrementAndGet()
            try {
                // A throwing callback fails the future at once, so the waiters do not sit through
                // the 30-second timeout.
                request(mapOf("requestId" to pending.id, "streamId" to streamId, "assetId" to stream.assetId, "offset" to offset, "length" to length))
            } catch (error: Exception) {
                pending.future.completeExceptionally(error)
            }
        }
        return try {
            // A timeout or a failed future throws out of the transfer loop and closes that
            // connection.
            pending.future.get(30, TimeUnit.SECONDS)
        } finally {
            // The first waiter to leave removes the entry. The identity check keeps a newer
            // Pending for the same key from being removed.
            synchronized(lock) {
                if (pendingByKey[key] === pending) {
                    pendingByKey.remove(key)
                    pendingById.remove(pending.id)
                }
            }
        }
    }

    /**
     * Returns the payload or null. A missing file, a wrong size, a bad digest and any IOException
     * are all treated as a miss. The read runs under lock, so it never overlaps a write.
     */
    private fun readChunk(key: String, length: Int): ByteArray? {
        val result =
            synchronized(lock) {
                refreshBudgetLocked()
                val file = File(cacheDir, key)
                // A valid file is exactly the 32-byte digest plus the expected payload length.
                if (file.exists().not() || file.length() != length.toLong() + 32) return@synchronized null
                try {
                    DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                        val digest = ByteArray(32)
                        val bytes = ByteArray(length)
                        input.readFully(digest)
                        input.readFully(bytes)
                        // A digest mismatch deletes the file and removes it from the size
                        // accounting.
                        if (MessageDigest.isEqual(digest, MessageDigest.getInstance("SHA-256").digest(bytes)).not()) {
                            file.delete()
                            cacheBytes -= cachedFiles.remove(key) ?: 0
                            return@use null
                        }
                        // The new timestamp lets init rebuild the least-recently-used order after
                        // a restart.
                        file.setLastModified(System.currentTimeMillis())
                        // Refreshes the entry's position in the access-ordered map.
                        cachedFiles[key]
                        bytes
                    }
                } catch (_: IOException) {
                    null
                }
            }
        return result
    }

    /**
     * Writes to a uniquely named temporary file and renames it into place, so a chunk file never
     * holds a partial write.
     */
    private fun writeChunk(key: String, bytes: ByteArray) {
        synchronized(lock) {
            if (closed) throw IllegalStateException("asset_server_closed")
            val target = File(cacheDir, key)
            val temporary = File(cacheDir, "$key-${UUID.randomUUID()}.tmp")
            try {
                // A chunk file holds the SHA-256 of the payload followed by the payload.
                FileOutputStream(temporary).use {
                    it.write(MessageDigest.getInstance("SHA-256").digest(bytes))
                    it.write(bytes)
                }
                // If the rename fails, for example because the target already exists, the target
                // is deleted and the rename tried once more.
                if (temporary.renameTo(target).not()) {
                    target.delete()
                    if (temporary.renameTo(target).not()) throw IOException("asset_cache_commit_failed")
                }
                // Replaces the size recorded for a key that is written again: an old 1000 and a
                // new 32800 raise cacheBytes by 31800.
                cacheBytes = cacheBytes - (cachedFiles.put(key, target.length()) ?: 0) + target.length()
                evictLocked()
            } finally {
                // After a successful rename the temporary file is gone and this delete does
                // nothing; after a failure it removes the partial file.
                temporary.delete()
            }
        }
    }

    /**
     * Removes the least recently used files until the total fits the budget. It stops when a file
     * cannot be deleted, so the cache can stay over budget rather than loop forever.
     */
    private fun evictLocked() {
        while (cacheBytes > maxBytes && cachedFiles.isNotEmpty()) {
            val oldest = cachedFiles.keys.first()
            val file = File(cacheDir, oldest)
            if (file.delete().not() && file.exists()) break
            cacheBytes -= cachedFiles.remove(oldest) ?: 0
        }
    }

    /**
     * Scans at most once every five seconds. An unreadable free-space value counts as 0, which
     * gives the 128 MiB budget, and a smaller budget evicts at once.
     */
    private fun refreshBudgetLocked() {
        val now = System.nanoTime()
        val last = lastScan
        if (last != null && now - last < TimeUnit.SECONDS.toNanos(5)) {
            return
        }
        lastScan = now
        val usable =
            try {
                cacheDir.usableSpace
            } catch (_: SecurityException) {
                0L
            }
        maxBytes = sizeLimitFor(usable)
        evictLocked()
    }

    private fun closeQuietly(socket: Socket) {
        try {
            socket.close()
        } catch (_: IOException) {
        }
    }

    /**
     * Reads one byte at a time up to LF and strips the trailing CR. Lines of 8192 bytes or more
     * throw, and so does EOF before a newline.
     */
    private fun readLine(stream: InputStream): String {
        val buffer = ByteArrayOutputStream()
        while (true) {
            if (buffer.size() >= 8192) throw IOException("header_too_large")
            val value = stream.read()
            if (value < 0) throw EOFException()
            if (value == '\n'.code) return buffer.toString(Charsets.US_ASCII.name()).trimEnd('\r')
            buffer.write(value)
        }
    }

    /**
     * Every response sends Connection: close, so each connection serves only one request. Statuses
     * other than those listed get the 416 reason, the only other status sent.
     */
    private fun writeResponse(output: OutputStream, status: Int, length: Long, headers: List<String> = emptyList()) {
        val reason = when (status) {
            200 -> ""
            206 -> "Partial Content"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            else -> "Range Not Satisfiable"
        }
        val response = buildString {
            append("HTTP/1.1 $status $reason\r\n")
            append("Content-Length: $length\r\n")
            append("Connection: close\r\n")
            headers.forEach { append(it).append("\r\n") }
            append("\r\n")
        }
        output.write(response.toByteArray(Charsets.US_ASCII))
        output.flush()
    }

    /**
     * The transfer loop compares these by identity, so a new Stream under the same id also ends an
     * old transfer.
     */
    private data class Stream(val assetId: String, val size: Long, val mime: String)

    private data class Pending(val id: String, val key: String, val length: Int, val future: CompletableFuture<ByteArray>)

    companion object {
        /**
         * Usable space of 2 GiB or more gives 512 MiB, 1 GiB or more gives 256 MiB, and anything
         * less 128 MiB; 1.5 GiB usable gives 256 MiB.
         */
        fun sizeLimitFor(usableBytes: Long): Long =
            when {
                usableBytes >= 2L * 1024 * 1024 * 1024 -> 512L * 1024 * 1024
                usableBytes >= 1024L * 1024 * 1024 -> 256L * 1024 * 1024
                else -> 128L * 1024 * 1024
            }

        /**
         * The marker file holds the SHA-256 of ownerSpaceId. When the owner is null, the marker is
         * missing or it differs, closeStreams runs and then the directory is deleted. The
         * directory is recreated with a new marker only for a non-null owner. A matching marker
         * leaves everything untouched.
         */
        fun prepareDirectory(
            directory: File,
            ownerSpaceId: String?,
            closeStreams: () -> Unit
        ) {
            val ownerMarker = File(directory, ".owner")
            val owner =
                ownerSpaceId?.let {
                    MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                }
            if (
                owner == null ||
                    ownerMarker.isFile.not() ||
                    ownerMarker.readBytes().contentEquals(owner).not()
            ) {
                closeStreams()
                if (directory.exists() && directory.deleteRecursively().not()) {
                    throw IOException("range_cache_clear_failed")
                }
                if (owner != null) {
                    if (directory.mkdirs().not() && directory.isDirectory.not()) {
                        throw IOException("range_cache_unavailable")
                    }
                    ownerMarker.writeBytes(owner)
                }
            }
        }
    }
}
