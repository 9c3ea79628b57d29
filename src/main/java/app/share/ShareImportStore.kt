/*
 * Keeps shared-file imports on disk, one UUID-named directory per import holding a properties
 * metadata file and a payload file. startCopy creates the record in copying state. copyPayload
 * streams the source into payload.part, then under the lock publishes it as payload and marks the
 * item ready. acknowledge marks items acknowledged and deletes their directories. The lock
 * serializes every metadata read and write, but the byte copy itself runs outside it.
 */
package app.share

import java.io.File
import java.io.InputStream
import java.util.Properties
import java.util.UUID

/**
 * publish receives a finished temporary file and its final path, and syncDirectory runs after each
 * publish or removal; availableBytes and maxBytes bound every copy.
 */
class ShareImportStore @JvmOverloads constructor(
    private val root: File,
    private val publish: (File, File) -> Unit,
    private val syncDirectory: (File) -> Unit,
    private val availableBytes: () -> Long = { root.usableSpace },
    private val maxBytes: Long = 500_000_000L,
) {
    // Held around all metadata access; copyPayload releases it while bytes are streamed.
    private val lock = Any()

    // path is set only when status is ready, pointing at the published payload.
    data class Item(
        val shareImportId: String,
        val name: String,
        val mime: String,
        val size: Long,
        val status: String,
        val source: String = "",
        val error: String? = null,
        val path: String? = null,
    )

    init {
        if (!root.isDirectory && !root.mkdirs()) {
            throw IllegalArgumentException("share_import_unwritable")
        }
        // Finish cleanup and copies left over from an interrupted run.
        synchronized(lock) {
            // Only directories named by canonical UUIDs count as imports; anything else in root is
            // ignored.
            root.listFiles()?.filter { it.isDirectory && isValidId(it.name) }?.forEach { dir ->
                val item = readItem(dir.name) ?: return@forEach
                // An acknowledged record left behind means removal was interrupted, so removal is
                // retried and its failure swallowed so startup still completes.
                if (item.status == "acknowledged") {
                    runCatching { removeImport(item.shareImportId) }
                } else if (item.status == "copying") {
                    val payload = File(dir, PAYLOAD)
                    // A payload that was published before the ready record was written is promoted
                    // to ready with its real length; otherwise the item becomes an error. Either
                    // way the stale part file is discarded.
                    val ready = payload.isFile && payload.length() <= 4_294_967_296L
                    writeItem(if (ready) item.copy(size = payload.length(), status = "ready") else item.copy(status = "error", error = "share_copy_interrupted"))
                    File(dir, PAYLOAD_PART).delete()
                }
            }
        }
    }

    // Acknowledged entries are deleted as a side effect and left out. Ready items whose payload is
    // absent or has the wrong length are reported as share_source_missing without rewriting their
    // record, and results are sorted by id string.
    fun listItems(): List<Item> = synchronized(lock) {
        root.listFiles()?.filter { it.isDirectory && isValidId(it.name) }?.mapNotNull { dir ->
            val item = readItem(dir.name)
            if (item?.status == "acknowledged") {
                runCatching { removeImport(item.shareImportId) }
                null
            } else {
                item
            }
        }?.map { item ->
            if (item.status == "ready" && isMissing(item)) {
                item.copy(status = "error", error = "share_source_missing", path = null)
            } else {
                item
            }
        }?.sortedWith { left, right -> left.shareImportId.compareTo(right.shareImportId) } ?: emptyList()
    }

    // Writes a record only for a new id, so a repeated call leaves the existing record as it is; a
    // non-null error starts the item in error state, which makes copyPayload skip it.
    fun startCopy(id: String, source: String, name: String, mime: String, error: String?) = synchronized(lock) {
        if (readItem(id) == null) {
            writeItem(
                Item(
                    shareImportId = id,
                    name = name.ifBlank { "file" },
                    mime = mime.ifBlank { "application/octet-stream" },
                    size = 0,
                    status = if (error == null) "copying" else "error",
                    source = source,
                    error = error,
                ),
            )
        }
    }

    fun copyPayload(id: String, name: String, mime: String, expectedSize: Long?, source: () -> InputStream) {
        // Only items still copying are copied, so calling again after success or failure does
        // nothing.
        var current = synchronized(lock) { readItem(id) } ?: return
        if (current.status != "copying") return
        val dir = resolveItemDir(id)
        val part = File(dir, PAYLOAD_PART)
        try {
            // A known size is checked before any byte is read; with maxBytes 500,000,000 an
            // expected 600,000,000 is rejected at once.
            if (expectedSize != null && (expectedSize !in 0..maxBytes)) {
                throw IllegalArgumentException("draft_attachment_size")
            }
            if (expectedSize != null && availableBytes() < expectedSize) {
                throw IllegalArgumentException("share_insufficient_space")
            }
            var copied = 0L
            source().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(262_144)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        if (read == 0) {
                            continue
                        }
                        // Comparing against maxBytes - read keeps the sum from overflowing; copied
                        // 499,900,000 plus read 262,144 would pass 500,000,000, so the copy stops.
                        if (copied > maxBytes - read) {
                            throw IllegalArgumentException("draft_attachment_size")
                        }
                        if (availableBytes() < read) {
                            throw IllegalArgumentException("share_insufficient_space")
                        }
                        // A removed metadata file means the import was cancelled meanwhile.
                        if (!File(dir, ITEM_FILE).exists()) {
                            throw IllegalArgumentException("share_cancelled")
                        }
                        output.write(buffer, 0, read)
                        copied += read
                    }
                    // The part file reaches storage before it is published.
                    output.fd.sync()
                }
            }
            // A source that yields a different count than announced is rejected rather than
            // published.
            if (expectedSize != null && copied != expectedSize) {
                throw IllegalArgumentException("draft_source_changed")
            }
            if (part.length() != copied) {
                throw IllegalArgumentException("share_copy_unverified")
            }
            synchronized(lock) {
                // Read again under the lock: if the import was removed or acknowledged during the
                // copy, nothing is published and finally discards the part file.
                val latest = readItem(id) ?: return
                if (latest.status == "acknowledged") {
                    return
                }
                val payload = File(dir, PAYLOAD)
                // An existing payload is never overwritten.
                if (payload.exists()) {
                    throw IllegalArgumentException("share_copy_collision")
                }
                publish(part, payload)
                syncDirectory(dir)
                // A blank name or mime keeps the value recorded by startCopy.
                current = current.copy(
                    name = name.ifBlank { current.name },
                    mime = mime.ifBlank { current.mime },
                    size = copied,
                    status = "ready",
                )
                writeItem(current)
            }
        } catch (error: Exception) {
            // IllegalArgumentException messages are the error codes thrown above and become the
            // item's error; any other exception, such as an I/O failure in the source, is recorded
            // as share_source_unavailable. A missing or acknowledged item is left untouched.
            synchronized(lock) {
                val latest = readItem(id) ?: return
                if (latest.status != "acknowledged") {
                    val code = if (error is IllegalArgumentException) {
                        error.message ?: "share_copy_failed"
                    } else {
                        "share_source_unavailable"
                    }
                    writeItem(latest.copy(status = "error", error = code))
                }
            }
        } finally {
            // Runs on every exit path, including the early returns inside the lock.
            part.delete()
        }
    }

    // Writing acknowledged before deleting lets the constructor or listItems finish an interrupted
    // removal; unknown ids are skipped, but an invalid id throws and ends the loop.
    fun acknowledge(ids: List<String>) = synchronized(lock) {
        for (importId in ids) {
            val item = readItem(importId) ?: continue
            writeItem(item.copy(status = "acknowledged"))
            removeImport(importId)
        }
    }

    // Missing metadata means no import. An unparsable file or a non-numeric size yields an error
    // item instead of an exception, and a missing status reads as error.
    private fun readItem(importId: String): Item? {
        val dir = resolveItemDir(importId)
        val metadata = File(dir, ITEM_FILE)
        if (!metadata.exists()) {
            return null
        }
        val properties = Properties()
        return try {
            metadata.inputStream().use(properties::load)
            val status = properties.getProperty("status") ?: "error"
            Item(
                shareImportId = importId,
                name = properties.getProperty("name", "file"),
                mime = properties.getProperty("mime", "application/octet-stream"),
                size = properties.getProperty("size", "0").toLong().coerceAtLeast(0),
                status = status,
                source = properties.getProperty("source", ""),
                error = properties.getProperty("error"),
                path = if (status == "ready") File(dir, PAYLOAD).absolutePath else null,
            )
        } catch (_: Exception) {
            Item(importId, "file", "application/octet-stream", 0, "error", "", "share_metadata_unreadable", null)
        }
    }

    // The temporary file is synced and then handed to publish, so the metadata file is replaced
    // whole; root is synced as well because the item directory may have just been created.
    private fun writeItem(item: Item) {
        val dir = resolveItemDir(item.shareImportId)
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IllegalArgumentException("share_import_unwritable")
        }
        val properties = Properties().apply {
            setProperty("name", item.name)
            setProperty("mime", item.mime)
            setProperty("size", item.size.toString())
            setProperty("status", item.status)
            setProperty("source", item.source)
            // A null error is left out and reads back as null.
            item.error?.let { setProperty("error", it) }
        }
        val temporary = File(dir, ITEM_TMP)
        try {
            temporary.outputStream().use { output ->
                properties.store(output, null)
                output.fd.sync()
            }
            publish(temporary, File(dir, ITEM_FILE))
            syncDirectory(dir)
            syncDirectory(root)
        } finally {
            temporary.delete()
        }
    }

    // Payload files go first and the metadata last, so an interrupted removal leaves a readable
    // acknowledged record for the next cleanup pass.
    private fun removeImport(importId: String) {
        val dir = resolveItemDir(importId)
        val metadata = File(dir, ITEM_FILE)
        dir.listFiles().orEmpty().filter { it.name != metadata.name }.forEach { child ->
            if (!child.delete() && child.exists()) {
                throw IllegalArgumentException("share_cleanup_failed")
            }
        }
        if (!metadata.delete() && metadata.exists()) {
            throw IllegalArgumentException("share_cleanup_failed")
        }
        if (!dir.delete() && dir.exists()) {
            throw IllegalArgumentException("share_cleanup_failed")
        }
        syncDirectory(root)
    }

    // Takes only canonical UUID ids and requires the canonical path to be a direct child of root.
    private fun resolveItemDir(importId: String): File {
        if (!isValidId(importId)) {
            throw IllegalArgumentException("share_import_id_invalid")
        }
        val candidate = File(root, importId).canonicalFile
        if (candidate.parentFile != root.canonicalFile) {
            throw IllegalArgumentException("share_import_path_invalid")
        }
        return candidate
    }

    private fun isMissing(item: Item): Boolean {
        val path = item.path ?: return true
        val payload = File(path)
        return !payload.isFile || payload.length() != item.size
    }

    private fun isValidId(value: String): Boolean = runCatching {
        // The round trip rejects forms that UUID.fromString still accepts, such as uppercase hex,
        // because toString prints lowercase.
        UUID.fromString(value).toString() == value
    }.getOrDefault(false)

    companion object {
        private const val ITEM_FILE = "item.properties"
        private const val ITEM_TMP = "item.properties.tmp"
        private const val PAYLOAD = "payload"
        private const val PAYLOAD_PART = "payload.part"
    }
}
