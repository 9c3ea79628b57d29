/*
 * Bridges JavaScript calls to native file, crypto, upload and input helpers, and sends events back
 * through four named channels. Every path a caller passes goes through resolveAssetFile, so reads
 * and writes stay inside the app's files or cache directories. Streaming uses one lazily created
 * AssetRangeCache, guarded by the module's monitor: it asks JavaScript for bytes with chunkRequest
 * events, JavaScript answers through replyChunk, and setRangeCacheOwner or OnDestroy closes it.
 * Durable writes flush with fsync and swap files into place by rename.
 */
package app.share

import android.net.Uri
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import expo.modules.claiassets.HeavyUploadManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Exposes the ClaiAssets native helpers to JavaScript: heavy uploads, encrypted
 * range streams, share imports, keyboard dock and mention keys, and durable file
 * operations inside the app's own storage.
 */
class ClaiAssetsModule : Module() {
  private val appMentionEmitter = KeyNavigation { tag, key ->
    sendEvent("appMentionKey", mapOf("tag" to tag, "key" to key))
  }

  private val keyboardDockEmitter = KeyboardInsets { payload ->
    sendEvent("keyboardDockFrame", payload)
  }

  /**
   * Kept in a field so OnCreate and OnDestroy pass ShareReceiver the same function object.
   */
  private val shareImportsNotifier: () -> Unit = {
    sendEvent("shareImportsChanged", emptyMap<String, Any>())
  }

  /**
   * Null until the first openStream call. It is reset to null when an owner claim runs its
   * callback or the module is destroyed, and it is only replaced under synchronized(this).
   */
  private var rangeCache: AssetRangeCache? = null

  private fun getRangeCacheDir(): File {
    val context = requireNotNull(appContext.reactContext)
    return File(context.cacheDir, "clai-asset-ranges")
  }

  /**
   * Built inside the lock, so concurrent openStream calls share one server instead of each
   * creating their own.
   */
  private fun obtainRangeCache(): AssetRangeCache {
    synchronized(this) {
      var server = rangeCache
      if (server == null) {
        server = AssetRangeCache(getRangeCacheDir()) { payload ->
          sendEvent("chunkRequest", payload)
        }
        rangeCache = server
      }
      return server
    }
  }

  override fun definition() = ModuleDefinition {
    Name("ClaiAssets")
    Events("chunkRequest", "appMentionKey", "keyboardDockFrame", "shareImportsChanged")

    OnCreate {
      ShareReceiver.instance.addListener(shareImportsNotifier)
    }

    AsyncFunction("startHeavyUpload") { configuration: String, id: String ->
      val options = JSONObject(configuration)
      val context = requireNotNull(appContext.reactContext)
      HeavyUploadManager(context).importSource(options, resolveAssetFile(options.getString("sourceUri")), id)
    }

    // Each heavy-upload call builds a new manager from the app context, and the module caches
    // nothing between calls.
    AsyncFunction("resumeHeavyUpload") { uploadId: String, workerId: String ->
      val context = requireNotNull(appContext.reactContext)
      HeavyUploadManager(context).enqueueUpload(uploadId, workerId)
    }

    AsyncFunction("cancelHeavyUpload") { uploadId: String ->
      HeavyUploadManager(requireNotNull(appContext.reactContext)).cancel(uploadId)
    }

    AsyncFunction("queryHeavyUpload") { uploadId: String ->
      HeavyUploadManager(requireNotNull(appContext.reactContext)).getTransferInfo(uploadId)
    }

    AsyncFunction("decryptHeavyRange") { payloadBase64: String, keyBase64: String ->
      val payload = Base64.decode(payloadBase64, Base64.NO_WRAP)
      val key = Base64.decode(keyBase64, Base64.NO_WRAP)
      // A 32-byte key means AES-256. A payload holds at least the 16-byte GCM tag and at most 8
      // MiB plus that tag, which is 8,388,624 bytes.
      if (key.size != 32 || payload.size !in 16..(8 * 1024 * 1024 + 16)) {
        throw IllegalArgumentException("heavy_range_invalid")
      }
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // With a 128-bit tag, doFinal throws if authentication fails, so the call returns nothing
      // for altered input.
      cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ByteArray(12)))
      Base64.encodeToString(cipher.doFinal(payload), Base64.NO_WRAP)
    }

    AsyncFunction("listShareImports") {
      val context = requireNotNull(appContext.reactContext)
      ShareReceiver.instance.listImports(context)
    }

    AsyncFunction("acknowledgeShareImports") { ids: List<String> ->
      val context = requireNotNull(appContext.reactContext)
      ShareReceiver.instance.discardImports(context, ids)
    }

    AsyncFunction("setKeyboardDock") { targetTag: Int, enabled: Boolean ->
      keyboardDockEmitter.setTargetVisible(appContext.currentActivity, targetTag, enabled)
    }

    AsyncFunction("setAppMentionKeys") { tag: Int, enabled: Boolean ->
      appMentionEmitter.bindTarget(appContext.currentActivity, tag, enabled)
    }

    // Runs under the same lock as obtainRangeCache, so a server that the claim callback closes
    // can't be handed out at the same moment.
    AsyncFunction("setRangeCacheOwner") { owner: String? ->
      synchronized(this@ClaiAssetsModule) {
        AssetRangeCache.prepareDirectory(getRangeCacheDir(), owner) {
          rangeCache?.close()
          rangeCache = null
        }
      }
    }

    AsyncFunction("openStream") { assetId: String, totalSize: Double, keyBase64: String ->
      val size = totalSize.toLong()
      // The size must be finite, non-negative, a whole number and no larger than 2^53−1, the
      // largest integer a JavaScript number holds exactly. For example, 1.5 is rejected.
      if (!totalSize.isFinite() || totalSize < 0 || totalSize > 9007199254740991.0 || totalSize != Math.floor(totalSize)) {
        throw IllegalArgumentException("invalid_asset_size")
      }
      obtainRangeCache().createStream(assetId, size, keyBase64)
    }

    AsyncFunction("replyChunk") { requestId: String, dataBase64: String?, error: String? ->
      if (dataBase64 != null && dataBase64.length > 43692) {
        throw IllegalArgumentException("asset_chunk_too_large")
      }
      rangeCache?.completeChunk(requestId, dataBase64?.let { Base64.decode(it, Base64.DEFAULT) }, error)
    }

    AsyncFunction("closeStream") { streamId: String ->
      rangeCache?.removeStream(streamId)
    }

    AsyncFunction("hashFile") { fileUri: String ->
      val digest = MessageDigest.getInstance("SHA-256")
      val file = resolveAssetFile(fileUri)
      // Flushes the file to disk before it is read, so the hash covers what storage holds. A
      // missing file fails here rather than being created.
      RandomAccessFile(file, "r").use { durable -> durable.fd.sync() }
      file.inputStream().use { input ->
        val buffer = ByteArray(256 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          digest.update(buffer, 0, read)
        }
      }
      // Lowercase hex with two digits per byte gives a 64-character string.
      digest.digest().joinToString("") { "%02x".format(it) }
    }

    AsyncFunction("copyDurable") { fileUri: String, targetUri: String, size: Double ->
      if (!size.isFinite() || size < 0 || size != Math.floor(size) || size > 4294967296.0) {
        throw IllegalArgumentException("draft_attachment_size")
      }
      val context = requireNotNull(appContext.reactContext)
      // Passed as a factory, so DurableCopier opens the stream when it needs it.
      val source: () -> InputStream = when {
        fileUri.startsWith("content:") -> {
          val uri = Uri.parse(fileUri)
          val provider: () -> InputStream = {
            context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("draft_source_unavailable")
          }
          provider
        }
        // File URIs must lie inside app storage, and any other scheme is rejected.
        fileUri.startsWith("file:") -> {
          val file = resolveAssetFile(fileUri)
          val provider: () -> InputStream = { file.inputStream() }
          provider
        }
        else -> throw IllegalArgumentException("draft_source_uri_invalid")
      }
      // The arguments are the source, the checked target, the expected length, a staging directory
      // under filesDir, a rename function and a directory-sync function.
      DurableCopier.instance.copyDraftAttachment(
        source,
        resolveAssetFile(targetUri),
        size.toLong(),
        File(context.filesDir, "clai-draft-bytes"),
        { fromFile, toFile -> Os.rename(fromFile.path, toFile.path) },
        { directory ->
          val fd = Os.open(directory.path, OsConstants.O_RDONLY, 0)
          try {
            if (!OsConstants.S_ISDIR(Os.fstat(fd).st_mode)) {
              throw IllegalArgumentException("draft_copy_not_directory")
            }
            Os.fsync(fd)
          } finally {
            Os.close(fd)
          }
        }
      )
    }

    AsyncFunction("truncateFile") { fileUri: String, size: Double ->
      val file = resolveAssetFile(fileUri)
      // The size must be a whole number between zero and the current length, so the file can only
      // shrink. For example, a 100-byte file rejects 120.
      if (!size.isFinite() || size < 0 || size > file.length() || size != Math.floor(size)) {
        throw IllegalArgumentException("invalid_truncate_size")
      }
      RandomAccessFile(file, "rw").use {
        it.setLength(size.toLong())
        it.fd.sync()
      }
    }

    AsyncFunction("writeAtomic") { fileUri: String, content: String ->
      val bytes = content.toByteArray(Charsets.UTF_8)
      // The limit counts UTF-8 bytes, not characters.
      if (bytes.size > 8 * 1024 * 1024) throw IllegalArgumentException("asset_metadata_quota")
      // Parsed only to reject text that isn't a JSON object, and the result is discarded.
      JSONObject(content)
      val file = resolveAssetFile(fileUri)
      if (file.exists()) {
        if (file.length() > 8 * 1024 * 1024) throw IllegalArgumentException("asset_metadata_quota")
        val previous = file.readBytes()
        // When the old content doesn't parse, it is saved to a .bak sibling before being
        // overwritten. Valid previous content is not backed up.
        if (runCatching { JSONObject(String(previous, Charsets.UTF_8)) }.isFailure) {
          writeFileAtomically(File(file.path + ".bak"), previous)
        }
      }
      writeFileAtomically(file, bytes)
    }

    AsyncFunction("prepareShare") { fileUri: String, fileName: String ->
      val source = resolveAssetFile(fileUri)
      val context = requireNotNull(appContext.reactContext)
      val holdDir = File(context.cacheDir, "clai-asset-shares")
      holdDir.mkdirs()
      // Drop share folders left over for more than a day.
      holdDir.listFiles()?.filter { it.name.matches(Regex("[0-9a-f-]{36}")) && it.isDirectory && it.canonicalFile.parentFile == holdDir.canonicalFile && System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000 }?.forEach { it.deleteRecursively() }
      // Replaces path, reserved and control characters with underscores, trims dots and spaces at
      // both ends, and falls back to "asset" when blank. For example, "../a:b" becomes ".._a_b"
      // and then "_a_b".
      val safeName = fileName.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").trim('.', ' ').ifBlank { "asset" }.let { seed ->
        var value = seed
        // Drops one code point at a time until the name fits in 200 UTF-8 bytes, so surrogate
        // pairs are never split.
        while (value.toByteArray(Charsets.UTF_8).size > 200) value = value.substring(0, value.offsetByCodePoints(value.length, -1))
        value
      }
      // A fresh UUID directory per call keeps equal names from colliding and matches the cleanup
      // pattern above.
      val shareDir = File(holdDir, UUID.randomUUID().toString())
      shareDir.mkdirs()
      val target = File(shareDir, safeName)
      try {
        // Prefer a hard link; fall back to copying the bytes.
        Os.link(source.path, target.path)
      } catch (error: Exception) {
        try {
          // Checks free space before the fallback copy. On any failure the partial file and its
          // directory are removed and the error is rethrown.
          if (holdDir.usableSpace < source.length()) throw IllegalArgumentException("asset_share_space")
          source.inputStream().use { input -> target.outputStream().use { output -> input.copyTo(output, 256 * 1024) } }
        } catch (copyError: Exception) {
          target.delete()
          shareDir.delete()
          throw copyError
        }
      }
      Uri.fromFile(target).toString()
    }

    OnDestroy {
      ShareReceiver.instance.removeListener(shareImportsNotifier)
      // Tag 0 with false releases the mention key binding.
      appMentionEmitter.bindTarget(appContext.currentActivity, 0, false)
      keyboardDockEmitter.reset(appContext.currentActivity)
      synchronized(this@ClaiAssetsModule) {
        rangeCache?.close()
        rangeCache = null
      }
    }

    AsyncFunction("stats") {
      // Returns zeroed counters when no server exists.
      rangeCache?.stats() ?: mapOf("requests" to 0, "bytes" to 0, "hits" to 0, "misses" to 0, "pending" to 0)
    }
  }

  /**
   * Requires the file scheme and canonicalises the path before the prefix test, which resolves
   * ".." and symlinks. The trailing slash stops sibling directories that share a prefix from
   * matching, and the roots themselves are rejected.
   */
  private fun resolveAssetFile(fileUri: String): File {
    val context = requireNotNull(appContext.reactContext)
    val uri = Uri.parse(fileUri)
    if (uri.scheme != "file") throw IllegalArgumentException("asset_file_uri_required")
    val file = File(requireNotNull(uri.path)).canonicalFile
    listOf(context.filesDir.canonicalPath, context.cacheDir.canonicalPath).forEach { root ->
      if (file.path.startsWith("$root/")) return file
    }
    throw IllegalArgumentException("asset_file_outside_app")
  }

  private fun writeFileAtomically(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs()
    // Writes to a ".native-tmp" sibling, fsyncs it, then renames it over the target, so readers
    // see either the old file or the complete new one. Delete in finally removes a leftover
    // temporary after a failure and does nothing after a successful rename.
    val temporary = File(file.path + ".native-tmp")
    try {
      temporary.outputStream().use { output ->
        output.write(bytes)
        output.fd.sync()
      }
      Os.rename(temporary.path, file.path)
    } finally {
      temporary.delete()
    }
  }
}
