/*
 * Drives the ClaiAssets heavy upload through the session bridge against the session server, which
 * reports parts, assembled bytes, deletes and per-transfer state. start writes the bytes to a file
 * and imports a transfer record pointing at it. settle polls query until the status matches, then
 * returns the error. The tests cover a multipart upload, cancelling, import validation, replacing
 * a refused token on resume, and server answers that stop or pause a transfer.
 */
package expo.modules.claiassets

import android.net.Uri
import host.AppTestRunner
import host.Session
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutionException
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class HeavyUploadTest {
  /**
   * ht_ followed by the 32 hex digits of a random UUID.
   */
  private fun newId() = "ht_" + UUID.randomUUID().toString().replace("-", "")

  private fun Session.start(
    bytes: ByteArray, id: String = newId(), token: String = "tok", base: String = server.url(),
    edit: (JSONObject) -> Unit = {}
  ): String {
    val file = File(app.filesDir, "$id.bin").apply { writeBytes(bytes) }
    // Parts are 4194304 bytes (4 MiB), and partCount rounds the division up; for example,
    // 10,000,000 bytes gives 3 parts.
    val record = JSONObject().put("id", id).put("size", bytes.size).put("partBytes", 4194304)
      .put("partCount", (bytes.size + 4194303) / 4194304).put("deviceId", "dev").put("base", base)
      .put("sourceUri", Uri.fromFile(file).toString())
    // edit can alter a field to test validation before the record is sent.
    edit(record)
    call("ClaiAssets", "startHeavyUpload", JSONArray(listOf(record.toString(), token)))
    return id
  }

  private fun Session.query(id: String) = call("ClaiAssets", "queryHeavyUpload", JSONArray(listOf(id))) as Map<*, *>

  /** Polls until the transfer reaches status, then gives its error. */
  private fun Session.settle(id: String, status: String): Any? {
    // Up to 400 polls 50 ms apart, about 20 s, then fails with the last state.
    repeat(400) { query(id).let { if (it["status"] == status) return it["error"] }; pass(50) }
    throw AssertionError("$id never $status: ${query(id)}")
  }

  @Test
  fun uploadsToComplete() = Session.launch().use { s ->
    val bytes = Random.nextBytes(10_000_000)
    val id = s.start(bytes)
    assertNull(s.settle(id, "complete"))
    assertEquals(10_000_000L, s.query(id)["uploadedBytes"])
    assertEquals(3, s.server.parts(id))
    assertArrayEquals(bytes, s.server.assembled(id))
    // A finished transfer has no token left to cancel with, so cancel leaves it complete.
    s.call("ClaiAssets", "cancelHeavyUpload", JSONArray(listOf(id)))
    s.pass(500)
    assertEquals("complete", s.query(id)["status"])
  }

  @Test
  fun cancelDuringUploadStopsAndDeletes() = Session.launch().use { s ->
    s.server.delayPuts(1000)
    val id = s.start(Random.nextBytes(5_000_000))
    s.pass(300)
    s.call("ClaiAssets", "cancelHeavyUpload", JSONArray(listOf(id)))
    assertEquals("transfer_cancelled", s.settle(id, "stopped"))
    // Cancelling sends one delete, and the server marks the transfer cancelled.
    assertEquals(1, s.server.deleteCount())
    assertEquals("cancelled", s.server.state(id))
    // Re-importing a stopped id runs no checks and leaves it stopped.
    s.start(ByteArray(1), id) { it.put("partCount", 9) }
    s.pass(300)
    assertEquals("transfer_cancelled", s.settle(id, "stopped"))
  }

  @Test
  fun importValidation() = Session.launch().use { s ->
    fun rejects(message: String, bytes: ByteArray = ByteArray(100), id: String = newId(), edit: (JSONObject) -> Unit) =
      assertEquals(message, assertThrows(ExecutionException::class.java) { s.start(bytes, id, edit = edit) }.cause!!.message)
    // The default message of a failed Kotlin require.
    val failed = "Failed requirement."
    // These are rejected: an empty file, a size that differs from the 100 bytes, a part size one
    // below 4 MiB or one above 8 MiB, a wrong part count, and an empty device id.
    rejects(failed, ByteArray(0)) {}
    rejects(failed) { it.put("size", 101) }
    rejects(failed) { it.put("partBytes", 4194303) }
    rejects(failed) { it.put("partBytes", 8388609) }
    rejects(failed) { it.put("partCount", 2) }
    rejects(failed) { it.put("deviceId", "") }
    // These bases are refused: plain http to a non-loopback host, a user and password, a query,
    // and a fragment.
    for (base in listOf("http://example.com", "https://u:p@127.0.0.1", "https://127.0.0.1/?q=1", "http://127.0.0.1#f"))
      rejects("invalid_heavy_origin") { it.put("base", base) }
    // An id not of the newId form is rejected as invalid_heavy_transfer.
    rejects("invalid_heavy_transfer", id = "ht_XYZ") {}
    // No rejected import leaves anything in the heavy-uploads directory.
    assertEquals(0, File(s.app.noBackupFilesDir, "heavy-uploads").list()?.size ?: 0)
  }

  @Test
  fun resumeReplacesToken() = Session.launch().use { s ->
    val id = newId()
    // The server binds the transfer to the token of its first request.
    (URL("${s.server.url()}/api/v1/mobile/heavy-transfers/$id").openConnection() as HttpURLConnection).run {
      setRequestProperty("Authorization", "Bearer new")
      setRequestProperty("X-Clai-Device-ID", "dev")
      assertEquals(200, responseCode)
    }
    s.start(ByteArray(100), id, "old")
    // The refused old token pauses the transfer with invalid_token rather than stopping it.
    assertEquals("invalid_token", s.settle(id, "paused"))
    s.call("ClaiAssets", "resumeHeavyUpload", JSONArray(listOf(id, "new")))
    assertNull(s.settle(id, "complete"))
    assertEquals(100, s.server.assembled(id)!!.size)
  }

  @Test
  fun serverAnswersStopOrPause() = Session.launch().use { s ->
    val gone = newId().also(s.server::forget)
    s.start(ByteArray(100), gone)
    assertEquals("transfer_expired", s.settle(gone, "stopped"))
    // The port is freed right after binding, so connecting fails and the transfer pauses with an
    // error.
    val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
    val offline = s.start(ByteArray(100), base = "http://127.0.0.1:$port")
    assertNotNull(s.settle(offline, "paused"))
    s.server.delayPuts(1000)
    val expired = s.start(ByteArray(100))
    s.pass(300)
    // Marking the transfer expired on the server mid-upload stops it with transfer_expired.
    s.server.setState(expired, "expired")
    assertEquals("transfer_expired", s.settle(expired, "stopped"))
  }
}
