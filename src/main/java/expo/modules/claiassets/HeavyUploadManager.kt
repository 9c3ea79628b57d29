/*
 * Uploads a local file to a server in fixed-size parts so the transfer can resume, keeping each
 * transfer's state on disk in no-backup storage. importSource copies the file into a private
 * transfer directory, encrypts the access token and writes the JSON record, then starts the
 * transfer service, which runs upload. upload repeats runUpload, which reads server state, signs
 * one missing part and PUTs that byte range. All record reads and writes go through the shared
 * LOCK, so cancel and enqueueUpload can change the status between the loop's steps. progressById
 * holds the in-flight byte counts that getTransferInfo merges with the saved progress.
 */
package expo.modules.claiassets

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import android.util.AtomicFile
import app.share.SlotAllocator
import app.share.SlotState
import app.share.TransferStateMapper
import app.share.TransferStatus
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * availableBytes can be replaced to control the free-space check; by default it reads
 * File.usableSpace.
 */
class HeavyUploadManager(
  private val context: Context,
  private val availableBytes: (File) -> Long = { it.usableSpace }
) {
  // code is the server's "error" string, or heavy_http_<status> when the body has none;
  // checkResponse sets retryable to false only for part PUTs.
  private class HeavyHttpException(
    val statusCode: Int,
    val code: String,
    val retryable: Boolean
  ) : Exception(code)

  // Each transfer gets a subdirectory named by its id, holding the record copies, "source" and the
  // encrypted "access" token.
  private val rootDir = File(context.noBackupFilesDir, "heavy-uploads")

  fun importSource(record: JSONObject, source: File, token: String) {
    val id = record.getString("id")
    /**
     * If either record copy already exists, the call is a resume: it only refreshes the token and
     * restarts the service, and none of the checks below run.
     */
    if (recordFile(id).baseFile.exists() || recoveryFile(id).baseFile.exists()) {
      enqueueUpload(id, token)
      return
    }
    val size = record.getLong("size")
    val partBytes = record.getLong("partBytes")
    /**
     * Called here only to validate the origin, so a bad base throws before anything is written to
     * disk.
     */
    parseBaseUri(record)
    /**
     * For example, size 10,000,000 with partBytes 4,194,304 needs partCount (10,000,000 +
     * 4,194,303) / 4,194,304 = 3. partBytes must lie between 4,194,304 and 8,388,608 inclusive,
     * and the source must be exactly size bytes.
     */
    require(size in 1..500_000_000L &&
      partBytes >= 4_194_304L &&
      partBytes < 8_388_609L &&
      record.getInt("partCount").toLong() == (size + partBytes - 1) / partBytes &&
      source.length() == size
    )
    require(record.getString("deviceId").isNotEmpty())
    val dir = transferDir(id).also { it.mkdirs() }
    /**
     * The whole file is copied, so this fails early with heavy_copy_insufficient_space rather than
     * partway through the copy.
     */
    check(availableBytes(dir) >= size) { "heavy_copy_insufficient_space" }
    /**
     * The temporary copy is created in the transfer directory, so the later rename stays on one
     * filesystem.
     */
    val copy = File.createTempFile("copy-", ".part", dir)
    try {
      FileOutputStream(copy).use { output ->
        FileInputStream(source).use { input ->
          input.copyTo(output)
        }
        // The data is synced before the rename, so a file named "source" never points at bytes
        // that are only partly written.
        output.fd.sync()
      }
      synchronized(LOCK) {
        // The absence of the record is checked again under the lock, so if a concurrent import
        // wins, this copy is dropped instead of replacing its state.
        if (!recordFile(id).baseFile.exists()) {
          Os.rename(copy.path, File(dir, "source").path)
          storeAccessToken(id, token)
          record.remove("sourceUri")
          saveRecord(id, record.put("status", "running").put("uploadedBytes", 0))
        }
      }
    } finally {
      // After a successful rename the temporary path no longer exists, so this only removes a copy
      // that was left behind.
      copy.delete()
    }
    HeavyTransferService.launcher.start(context, id)
  }

  // A stopped or complete transfer is left unchanged and keeps its old token. A cancelling one
  // keeps that status so a pending cancel is not undone. This throws if neither record copy can be
  // read.
  fun enqueueUpload(id: String, token: String) {
    updateRecord(id) {
      if (it.getString("status") !in listOf("stopped", "complete")) {
        storeAccessToken(id, token)
        if (it.getString("status") != "cancelling") it.put("status", "running")
        it.remove("error")
      }
    }
    HeavyTransferService.launcher.start(context, id)
  }

  // This returns null instead of throwing for an invalid id or for records that are missing or
  // unreadable; listActiveIds depends on this to skip other directory names.
  fun getRecordStatus(id: String): String? =
    synchronized(LOCK) { runCatching { readRecord(id).getString("status") }.getOrNull() }

  // Every status except stopped and complete becomes cancelling. The restarted service then sends
  // the DELETE from runUpload.
  fun cancel(id: String) {
    updateRecord(id) {
      if (it.getString("status") !in listOf("stopped", "complete")) {
        it.put("status", "cancelling").remove("error")
      }
    }
    HeavyTransferService.launcher.start(context, id)
  }

  // This removes directories where importSource failed before the record was saved, for example
  // after the space check or the copy failed.
  fun cleanupOrphanDirs() {
    rootDir.listFiles()?.forEach {
      if (it.isDirectory &&
        !File(it, "upload.json").exists() &&
        !File(it, "upload-recovery.json").exists()
      ) it.deleteRecursively()
    }
  }

  fun listActiveIds(): List<String> = rootDir.list().orEmpty().filter {
    getRecordStatus(it) in listOf("running", "cancelling")
  }

  fun getTransferInfo(id: String): Map<String, Any?> = synchronized(LOCK) {
    readRecord(id).let { record ->
      buildMap<String, Any?> {
        put("id", id)
        put("size", record.getLong("size"))
        put("status", record.getString("status"))
        /**
         * For example, if the saved value is 8,388,608 and a third part has streamed to 9,000,000,
         * the result is 9,000,000.
         */
        put("uploadedBytes", maxOf(record.optLong("uploadedBytes"), progressById[id] ?: 0L))
        if (record.has("error")) put("error", record.getString("error"))
      }
    }
  }

  fun getError(id: String): String? = synchronized(LOCK) {
    // A missing or empty error gives null, and so does an unreadable record.
    runCatching { readRecord(id).optString("error").takeIf(String::isNotEmpty) }.getOrNull()
  }

  // The loop ends on interruption, cancellation or any non-resolving failure. Only 403, 404, 409
  // and 410 responses that the server poll does not settle lead to another runUpload after 500 ms.
  fun upload(id: String, progress: (Long, Long) -> Unit) {
    try {
      while (true) {
        try {
          runUpload(id, progress)
          return
        } catch (failure: Exception) {
          if (Thread.currentThread().isInterrupted || failure is InterruptedException) return
          // The error is cleared and the method returns without changing the status. The record
          // stays cancelling for the next service run.
          if (getRecordStatus(id) == "cancelling") {
            updateRecord(id) { it.remove("error") }
            try {
              Thread.sleep(2_000)
            } catch (cancelled: InterruptedException) {
              return
            }
            return
          }
          val status = (failure as? HeavyHttpException)?.statusCode
          // Network errors, validation failures and other HTTP statuses pause the transfer with
          // the failure message. A later enqueueUpload sets it back to running.
          if (failure !is HeavyHttpException || status !in listOf(403, 404, 409, 410)) {
            updateRecord(id) { record ->
              if (record.getString("status") == "running") {
                record.put("status", "paused").put("error", failure.message ?: "heavy_upload_retry")
              }
            }
            return
          }
          // Part PUTs carry retryable = false. So a PUT that returns transfer_expired is not
          // stopped here; it goes to pollTransferState, which asks the server.
          if (failure.retryable &&
            failure.code in listOf("device_binding_revoked", "transfer_cancelled", "transfer_expired")
          ) {
            stopWithError(id, failure.code)
            return
          }
          if (pollTransferState(id)) return
          try {
            Thread.sleep(500)
          } catch (cancelled: InterruptedException) {
            return
          }
        }
      }
    } finally {
      // Any in-flight count is dropped on every exit, so getTransferInfo then reports only the
      // saved progress.
      progressById.remove(id)
    }
  }

  // The record is read once, but every request reads the token again through buildAuthPair. Each
  // pass of the loop uploads at most one part before it reads the server state again.
  private fun runUpload(id: String, progress: (Long, Long) -> Unit) {
    val record = synchronized(LOCK) { readRecord(id) }
    val base = parseBaseUri(record)
    val transferPath = "/api/v1/mobile/heavy-transfers/$id"
    val total = record.getLong("size")
    val partBytes = record.getLong("partBytes")
    while (!Thread.currentThread().isInterrupted) {
      val status = getRecordStatus(id)
      if (status == "cancelling") {
        val cancel = sendRequest(
          base.resolve(transferPath), "DELETE", buildAuthPair(id, record)
        )
        // 404, 409 and 410 are taken to mean the transfer is already gone on the server. Any other
        // error status throws before the local stop.
        if (cancel.status !in listOf(404, 409, 410)) checkResponse(cancel)
        stopWithError(id, "transfer_cancelled")
        return
      }
      // A paused, stopped or complete record, or one that cannot be read, ends this run quietly.
      if (status != "running") return
      val state = checkResponse(sendRequest(base.resolve(transferPath), "GET", buildAuthPair(id, record))).getJSONObject("transfer")
      val serverState = state.optString("state")
      if (serverState == "cancelled") {
        stopWithError(id, "transfer_cancelled")
        return
      }
      if (serverState == "expired") {
        stopWithError(id, "transfer_expired")
        return
      }
      val parts = state.optJSONObject("parts") ?: JSONObject()
      // Part keys that are not numbers are ignored.
      val allocator = SlotAllocator(SlotState(id, record.getInt("partCount"))).withServerConfirmed(
        parts.keys().asSequence().mapNotNull { it.toIntOrNull() }.toList()
      )
      var uploaded = 0L
      for (slot in allocator.state.serverConfirmed) {
        // Each slot counts as a full part except the last. For example, with total 10,000,000 and
        // partBytes 4,194,304, slot 2 adds 10,000,000 − 8,388,608 = 1,611,392.
        uploaded += minOf(partBytes, total - slot * partBytes)
      }
      updateRecord(id) { it.put("uploadedBytes", uploaded) }
      progress(uploaded, total)
      // The status is checked again after the network calls. continue goes back to the top, which
      // handles cancelling or returns.
      if (getRecordStatus(id) != "running") continue
      if (serverState == "complete" || allocator.state.localState == "complete") {
        if (serverState != "complete") {
          // The complete endpoint is called only when all parts are done locally but the server
          // has not yet reported complete.
          checkResponse(sendRequest(base.resolve("$transferPath/complete"), "POST", buildAuthPair(id, record)))
        }
        updateRecord(id) {
          if (it.getString("status") == "running") {
            it.put("status", "complete").put("uploadedBytes", total)
          }
        }
        // Files are deleted only if this run set the status to complete. If a cancel arrived
        // meanwhile, the loop goes around and handles it.
        if (getRecordStatus(id) == "complete") {
          deleteTransferFiles(id)
          return
        }
        continue
      }

      val slot = allocator.nextSlot()
      val partPath = "$transferPath/parts/$slot"
      val sign = checkResponse(sendRequest(base.resolve("$partPath/sign"), "POST", buildAuthPair(id, record)))
      // A relative URL resolves against base. A failed require throws IllegalArgumentException,
      // which upload treats as a non-HTTP failure and pauses.
      val signedUrl = base.resolve(sign.getString("url"))
      // The signed part URL must point back at the same origin and part path.
      require(signedUrl.scheme == base.scheme &&
        signedUrl.host == base.host &&
        signedUrl.port == base.port &&
        signedUrl.userInfo == null &&
        signedUrl.path == partPath &&
        signedUrl.rawQuery?.contains("token=") == true
      )
      if (getRecordStatus(id) != "running") continue
      // For example, slot 2 with partBytes 4,194,304 starts at 8,388,608 and, with total
      // 10,000,000, is 1,611,392 bytes long.
      val offset = slot * partBytes
      val length = minOf(partBytes, total - offset)
      try {
        // No Authorization header is sent; the request relies on the signed URL alone.
        val uploadResult = sendRequest(
          signedUrl,
          "PUT",
          null,
          length
        ) { output ->
          writeSourceRange(id, offset, length, uploaded, output)
        }
        checkResponse(uploadResult, retryable = false)
      } catch (cancelled: InterruptedException) {
        // writeSourceRange throws this when the status stops being running. Without a real
        // interrupt, the exception is swallowed and the next pass reads the new status.
        if (Thread.currentThread().isInterrupted) throw cancelled
      } finally {
        // The confirmed bytes are counted again on the next pass, so the in-flight value is
        // cleared after each attempt.
        progressById.remove(id)
      }
    }
  }

  // The result is true when upload should return: the transfer is cancelled, expired or complete,
  // or the failure was recorded. It is false only for an active, unfinished state or one that
  // parseTransferState does not map, so upload tries again.
  private fun pollTransferState(id: String): Boolean {
    val record = synchronized(LOCK) { readRecord(id) }
    val base = parseBaseUri(record)
    return try {
      val state = checkResponse(sendRequest(base.resolve("/api/v1/mobile/heavy-transfers/$id"), "GET", buildAuthPair(id, record))).getJSONObject("transfer")
      val serverState = state.optString("state")
      when (TransferStateMapper.instance.parseTransferState(serverState)) {
        TransferStatus.CANCELLED -> {
          stopWithError(id, "transfer_cancelled")
          true
        }
        TransferStatus.EXPIRED -> {
          stopWithError(id, "transfer_expired")
          true
        }
        TransferStatus.ACTIVE -> {
          if (serverState == "complete") {
            updateRecord(id) {
              if (it.getString("status") == "running") it.put("status", "complete")
            }
            if (getRecordStatus(id) == "complete") deleteTransferFiles(id)
          } else {
            updateRecord(id) { if (it.getString("status") == "running") it.remove("error") }
          }
          serverState == "complete"
        }
        else -> {
          updateRecord(id) { if (it.getString("status") == "running") it.remove("error") }
          false
        }
      }
    } catch (failure: HeavyHttpException) {
      // HTTP errors while polling go through the error-code mapping, which always returns true.
      handleFailure(id, failure)
    } catch (_: Exception) {
      updateRecord(id) {
        // Network or parsing failures pause the transfer with the generic retry code.
        if (it.getString("status") == "running") it.put("status", "paused").put("error", "heavy_upload_retry")
      }
      true
    }
  }

  // A cancelled, expired or revoked mapping stops the transfer and deletes its files. Any other
  // mapping pauses it with the server's code, but only if it is still running.
  private fun handleFailure(id: String, failure: HeavyHttpException): Boolean {
    when (TransferStateMapper.instance.mapErrorCode(failure.statusCode, failure.code)) {
      TransferStatus.CANCELLED -> stopWithError(id, "transfer_cancelled")
      TransferStatus.EXPIRED -> stopWithError(id, "transfer_expired")
      TransferStatus.REVOKED -> stopWithError(id, "device_binding_revoked")
      else -> updateRecord(id) { record ->
        if (record.getString("status") == "running") {
          record.put("status", "paused").put("error", failure.code)
        }
      }
    }
    return true
  }

  // Redirects are not followed, so the auth headers and upload body reach only the given URL. A
  // body is sent only when both the writer and the length are given. Fixed-length streaming sends
  // it without buffering the whole part.
  private fun sendRequest(
    url: URI,
    method: String,
    auth: Pair<String, String>? = null,
    bodyLength: Long? = null,
    writeBody: ((OutputStream) -> Unit)? = null
  ): HttpResult {
    val connection = url.toURL().openConnection() as HttpURLConnection
    try {
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 15_000
      // Part uploads and completion may take long on the server side, so their reads wait 120 s;
      // other requests wait 20 s.
      connection.readTimeout = if (method == "PUT" || url.path.endsWith("/complete")) 120_000 else 20_000
      connection.requestMethod = method
      if (auth != null) {
        connection.setRequestProperty("Authorization", "Bearer ${auth.first}")
        connection.setRequestProperty("X-Clai-Device-ID", auth.second)
      }
      if (writeBody != null && bodyLength != null) {
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(bodyLength)
        connection.outputStream.use(writeBody)
      }
      val status = connection.responseCode
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      // The error stream can be null, which gives an empty string. A body that does not start with
      // "{" becomes an empty JSONObject.
      val raw = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use(BufferedReader::readText) }.orEmpty()
      return HttpResult(status, if (raw.startsWith("{")) JSONObject(raw) else JSONObject())
    } finally {
      connection.disconnect()
    }
  }

  private fun checkResponse(result: HttpResult, retryable: Boolean = true): JSONObject {
    if (result.status !in 200..299) {
      throw HeavyHttpException(
        result.status,
        result.body.optString("error", "heavy_http_${result.status}"),
        retryable
      )
    }
    return result.body
  }

  // Falls back to the recovery copy when the primary record cannot be read or validated.
  private fun readRecord(id: String): JSONObject = try {
    parseRecord(id, recordFile(id))
  } catch (failure: Exception) {
    // If the recovery copy also fails, its exception reaches the caller.
    parseRecord(id, recoveryFile(id))
  }

  private fun parseRecord(id: String, file: AtomicFile): JSONObject {
    val record = JSONObject(String(file.readFully(), Charsets.UTF_8))
    // A file whose id does not match, or whose status is not one of the five known ones, is
    // rejected. readRecord then falls back to the other copy.
    require(record.getString("id") == id &&
      record.getString("status") in listOf("running", "paused", "cancelling", "stopped", "complete")
    )
    return record
  }

  private fun saveRecord(id: String, record: JSONObject) {
    val raw = record.toString().toByteArray(Charsets.UTF_8)
    // The primary copy is written first. If its write fails, it is rolled back with failWrite and
    // the recovery copy is not touched.
    listOf(recordFile(id), recoveryFile(id)).forEach { file ->
      val stream = file.startWrite()
      try {
        stream.write(raw)
        file.finishWrite(stream)
      } catch (failure: Exception) {
        file.failWrite(stream)
        throw failure
      }
    }
  }

  // The whole read, change and save happens under LOCK. This includes any file I/O inside change,
  // such as storeAccessToken.
  private fun updateRecord(id: String, change: (JSONObject) -> Unit) {
    synchronized(LOCK) {
      val record = readRecord(id)
      change(record)
      saveRecord(id, record)
    }
  }

  // The record stays, with status stopped, so status and error can still be read. Only the data
  // and the token are removed.
  private fun stopWithError(id: String, code: String) {
    updateRecord(id) { it.put("status", "stopped").put("error", code) }
    deleteTransferFiles(id)
  }

  private fun deleteTransferFiles(id: String) {
    File(transferDir(id), "source").delete()
    AtomicFile(File(transferDir(id), "access")).delete()
  }

  // Stored as IV followed by ciphertext, with the transfer id bound as associated data.
  private fun storeAccessToken(id: String, token: String) {
    // The cipher is given no IV, so it creates one. readAccessToken expects this IV to be the
    // first 12 bytes of the file.
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, obtainSecretKey())
    cipher.updateAAD(id.toByteArray())
    val file = AtomicFile(File(transferDir(id), "access"))
    val stream = file.startWrite()
    try {
      stream.write(cipher.iv + cipher.doFinal(token.toByteArray()))
      file.finishWrite(stream)
    } catch (failure: Exception) {
      file.failWrite(stream)
      throw failure
    }
  }

  // This throws if the access file has been deleted, for example after stopWithError. Decryption
  // fails if the bytes were changed or belong to another id.
  private fun readAccessToken(id: String): String {
    val value = AtomicFile(File(transferDir(id), "access")).readFully()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
      Cipher.DECRYPT_MODE,
      obtainSecretKey(),
      GCMParameterSpec(128, value.copyOfRange(0, 12))
    )
    cipher.updateAAD(id.toByteArray())
    return String(cipher.doFinal(value.copyOfRange(12, value.size)))
  }

  // The token is read for each request, so a token replaced by enqueueUpload is used from the next
  // request on.
  private fun buildAuthPair(id: String, record: JSONObject): Pair<String, String> =
    readAccessToken(id) to record.getString("deviceId")

  private fun transferDir(id: String): File {
    // Every helper builds its path through this check, so an id is always a single path component
    // under rootDir.
    require(id.matches(Regex("ht_[a-f0-9]{32}"))) { "invalid_heavy_transfer" }
    return File(rootDir, id)
  }

  private fun recordFile(id: String) = AtomicFile(File(transferDir(id), "upload.json"))

  private fun recoveryFile(id: String) =
    AtomicFile(File(transferDir(id), "upload-recovery.json"))

  // The status is checked before each 64 KiB chunk, so pause or cancel stops the upload partway
  // through a part.
  private fun writeSourceRange(
    id: String,
    offset: Long,
    length: Long,
    baseUploaded: Long,
    output: OutputStream
  ) {
    RandomAccessFile(File(transferDir(id), "source"), "r").use { file ->
      file.seek(offset)
      val buffer = ByteArray(64 * 1024)
      var remaining = length
      while (remaining > 0) {
        if (Thread.currentThread().isInterrupted || getRecordStatus(id) != "running") {
          throw InterruptedException()
        }
        val count = file.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
        // A read that returns nothing before length bytes are sent means the source is shorter
        // than the record says.
        if (count <= 0) error("heavy_source_truncated")
        output.write(buffer, 0, count)
        remaining -= count
        // For example, with baseUploaded 8,388,608, the first 65,536 bytes written report
        // 8,454,144.
        progressById[id] = baseUploaded + (length - remaining)
      }
    }
  }

  private fun parseBaseUri(record: JSONObject): URI {
    val url = URI(record.getString("base"))
    // Only https is accepted, or http to the loopback host. The URL must have a host and no user
    // info, query or fragment.
    require(url.host != null && url.userInfo == null && url.query == null && url.fragment == null &&
      (
        url.scheme == "https" ||
          (url.scheme == "http" && url.host in listOf("127.0.0.1", "localhost"))
        )
    ) { "invalid_heavy_origin" }
    return url
  }

  private fun obtainSecretKey(): SecretKey {
    // Holding the lock keeps two threads from both generating a key under the same alias. The key
    // material stays in the Android keystore.
    synchronized(LOCK) {
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      return keyStore.getKey("clai.heavy.uploads", null) as? SecretKey ?: KeyGenerator.getInstance(
        "AES",
        "AndroidKeyStore"
      ).run {
        init(
          KeyGenParameterSpec.Builder(
            "clai.heavy.uploads",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
          ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build()
        )
        generateKey()
      }
    }
  }

  // body is an empty object when the response was not JSON.
  private data class HttpResult(val status: Int, val body: JSONObject)

  companion object {
    /**
     * These are held in the companion, so every instance in the process shares the same lock and
     * progress map.
     */
    private val LOCK = Any()
    private val progressById = ConcurrentHashMap<String, Long>()
  }
}
