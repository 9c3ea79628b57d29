package app.share

import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RangeCacheRulesTest {
  private val data = ByteArray(40_000) { (it * 7).toByte() }
  private lateinit var cache: AssetRangeCache
  private val url: String

  init {
    cache = AssetRangeCache(Files.createTempDirectory("ranges").toFile()) { request ->
      val offset = (request["offset"] as Long).toInt()
      cache.completeChunk(request["requestId"] as String, data.copyOfRange(offset, offset + request["length"] as Int), null)
    }
    url = cache.createStream("0f".repeat(32), data.size.toLong(), "")["url"]!!
  }

  @After
  fun close() = cache.close()

  private fun get(range: String?, method: String = "GET"): Triple<Int, String?, ByteArray?> {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = method
    range?.let { connection.setRequestProperty("Range", it) }
    val body = if (connection.responseCode < 300) connection.inputStream.use { it.readBytes() } else null
    return Triple(connection.responseCode, connection.getHeaderField("Content-Range"), body)
  }

  private fun assertServed(range: String?, status: Int, first: Int, last: Int) {
    val (code, contentRange, body) = get(range)
    assertEquals(status, code)
    assertEquals(if (status == 206) "bytes $first-$last/40000" else null, contentRange)
    assertArrayEquals(data.copyOfRange(first, last + 1), body)
  }

  @Test
  fun servesRangeForms() {
    assertServed(null, 200, 0, 39_999)
    assertServed("bytes=100-33000", 206, 100, 33_000)
    assertServed("bytes=-100", 206, 39_900, 39_999)
    assertServed("bytes=-50000", 206, 0, 39_999)
    assertServed("bytes=39990-", 206, 39_990, 39_999)
    assertServed("bytes=39000-99999", 206, 39_000, 39_999)
    assertEquals(Triple(206, "bytes 5-9/40000", null), get("bytes=5-9", "HEAD").copy(third = null))
    assertEquals(mapOf("requests" to 7L, "misses" to 2L, "hits" to 7L), cache.stats().filterKeys { it in setOf("requests", "misses", "hits") })
  }

  @Test
  fun refusesUnsatisfiableRanges() {
    for (range in listOf("bytes=abc", "bytes=1-2,5-6", "items=0-1", "bytes=40000-", "bytes=500-100", "bytes=-0", "bytes=-")) {
      assertEquals(range, 416, get(range).first)
    }
    assertEquals("bytes */40000", get("bytes=40000-").second)
    assertEquals(405, get(null, "POST").first)
    assertEquals(404, (URL(url + "x").openConnection() as HttpURLConnection).responseCode)
    assertThrows(IllegalArgumentException::class.java) { cache.createStream("0F".repeat(32), 1, "") }
    assertThrows(IllegalArgumentException::class.java) { cache.createStream("0f".repeat(31), 1, "") }
  }
}
