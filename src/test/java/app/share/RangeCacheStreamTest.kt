package app.share

import host.AppTestRunner
import host.Session
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class RangeCacheStreamTest {
  @Test
  fun openStreamServesRangesThroughChunkRequests() = Session.launch().use { s ->
    val data = ByteArray(40_000) { (it * 3).toByte() }
    val stream = s.assets("openStream", "ab".repeat(32), 40_000, "") as Map<*, *>
    var answered = 0
    fun read(range: String): Pair<Int, ByteArray> {
      val result = CompletableFuture.supplyAsync {
        val connection = URL(stream["url"] as String).openConnection() as HttpURLConnection
        connection.setRequestProperty("Range", range)
        connection.responseCode to connection.inputStream.use { it.readBytes() }
      }
      while (!result.isDone) {
        s.eventsNamed("chunkRequest").drop(answered).forEach { request ->
          answered++
          val offset = (request["offset"] as Number).toInt()
          val chunk = data.copyOfRange(offset, offset + request["length"] as Int)
          s.assets("replyChunk", request["requestId"], Base64.getEncoder().encodeToString(chunk))
        }
        s.pass(10)
      }
      return result.get()
    }
    repeat(2) {
      val (status, body) = read("bytes=32000-33999")
      assertEquals(206, status)
      assertArrayEquals(data.copyOfRange(32_000, 34_000), body)
    }
    assertEquals(2, answered)
    var stats = s.assets("stats") as Map<*, *>
    // The server counts bytes after writing them, so the client may have them first.
    repeat(200) { if (stats["bytes"] != 4000L) stats = s.pass(10).let { s.assets("stats") as Map<*, *> } }
    assertEquals(listOf<Any>(2L, 4000L, 2L, 2L, 0), listOf("requests", "bytes", "hits", "misses", "pending").map { stats[it] })

    s.assets("closeStream", stream["streamId"])
    assertEquals(404, (URL(stream["url"] as String).openConnection() as HttpURLConnection).responseCode)

    val dir = File(s.app.cacheDir, "clai-asset-ranges")
    assertEquals(2, dir.list()!!.count { it.endsWith(".chunk") })
    s.assets("setRangeCacheOwner", "space-a")
    assertEquals(listOf(".owner"), dir.list()!!.toList())
    assertEquals(0, (s.assets("stats") as Map<*, *>)["requests"])
    val kept = File(dir, "kept").apply { writeText("x") }
    s.assets("setRangeCacheOwner", "space-a")
    assertTrue(kept.exists())
    s.assets("setRangeCacheOwner", "space-b")
    assertFalse(kept.exists())
  }
}
