/*
 * Checks the limits the ClaiNetworkWarmup module enforces. These are the content-cache keys it
 * accepts, expired deadlines and whole-call deadlines, and at most 64 HTTP calls at once. They
 * also include a 16 MiB response ceiling, event-stream framing with a 256 KiB frame cap, a 5 s
 * stream open timeout, and keeping the newest 200 rows when the trace file is reloaded. Call
 * failures come back as promise rejections with a code and message; stream failures arrive as
 * error events read through drain.
 */
package com.pelretor.app

import host.AppTestRunner
import host.Session
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class WarmupRulesTest {
  @Test
  fun contentCacheTakesOnlyWhitelistedKeys() = Session.launch().use { s ->
    val hex = "0123456789abcdef".repeat(4)
    listOf(
      "clai.mobile.heavy-intent.v1.$hex", "clai.mobile.outbox.v1", "clai.mobile.snapshot-index.v1",
      "clai.mobile.conv-list.a", "clai.mobile.session-page.a", "clai.mobile.agent-catalog.a", "clai.mobile.snapshot.v1.a",
      "clai.mobile.snapshot-manifest.v1.a", "clai.mobile.draft.v1.a", "clai.mobile.draft-leases.v1.a",
    ).forEach { assertNull(it, s.warm("readContentCache", it)) }
    listOf(
      "clai.mobile.heavy-intent.v1.${hex.drop(1)}", "clai.mobile.heavy-intent.v1.${hex.uppercase()}", "clai.mobile.outbox.v1.a",
      "clai.mobile.snapshot-index.v2", "clai.mobile.draft.v2.a", "token", "clai.mobile.draft.v1.${"a".repeat(2030)}",
    ).forEach {
      val refused = s.refusal("writeContentCache", it, "v")
      assertEquals(it, "cache_write_failed" to "not_content_cache", refused.code to refused.message)
    }
    // The cache directory exists but is empty, so no refused write left a file.
    assertEquals(false, File(s.app.filesDir, "control-plane-cache").list()?.isNotEmpty())
  }

  @Test
  fun expiredBudgetsFailAtOnce() = Session.launch().use { s ->
    val url = "${s.server.url()}/health"
    val past = System.currentTimeMillis() - 1
    // A relative timeout of 0 and an absolute deadline 1 ms in the past both reject at once with
    // request_timeout.
    assertEquals("request_timeout", s.refusal("httpRequest", "a", url, "GET", JSONObject(), null, 0).code)
    assertEquals("request_timeout", s.refusal("httpRequestBudgeted", "b", url, "GET", JSONObject(), null, past).code)
    // An expired stream open still signals ready, then delivers a timeout error event instead of
    // rejecting.
    s.warm("streamOpenBudgeted", "c", url, JSONObject(), past)
    assertEquals(listOf("c"), s.named("clai.sse.ready"))
    assertEquals(listOf("error" to "native_stream_open_timeout"), s.drain("c", 1))
  }

  @Test
  fun budgetBoundsTheWholeCall() = Session.launch().use { s ->
    // Each byte comes well within the read timeout, but the whole reply takes about 4 s.
    RawServer("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok", 100).use { slow ->
      val started = System.currentTimeMillis()
      // The deadline is 1 s away. The call is rejected as http_failed within 2.5 s, even though no
      // single byte is late, so the budget bounds the whole call.
      val refused = s.refusal("httpRequestBudgeted", "slow", slow.url, "GET", JSONObject(), null, started + 1000)
      assertEquals("http_failed", refused.code)
      assertTrue(System.currentTimeMillis() - started < 2500)
    }
  }

  @Test
  fun atMost64HttpCallsAtOnce() = Session.launch().use { s ->
    RawServer(null).use { silent ->
      val held = (0 until 64).map { s.later("httpRequest", "h$it", silent.url, "GET", JSONObject(), null, 30_000) }
      assertEquals("http_busy", s.refusal("httpRequest", "h64", silent.url, "GET", JSONObject(), null, 30_000).code)
      held.indices.forEach { s.warm("cancelHttp", "h$it") }
      // Cancelled calls reject as http_failed and free their slots, so the next call succeeds.
      held.forEach { assertEquals("http_failed", it.rejection().code) }
    }
    assertEquals(200, (s.warm("httpRequest", "ok", "${s.server.url()}/health", "GET", JSONObject(), null, 5000) as Map<*, *>)["status"])
  }

  @Test
  fun responsesStopPast16MiB() = Session.launch().use { s ->
    val cap = 16 * 1024 * 1024
    // Builds a reply whose body is exactly n bytes of the letter a.
    fun reply(n: Int) = RawServer("HTTP/1.1 200 OK\r\nContent-Length: $n\r\n\r\n" + "a".repeat(n))
    // Exactly 16 MiB, 16,777,216 bytes, arrives whole; one byte more is rejected as too large.
    reply(cap).use { full ->
      val got = s.warm("httpRequest", "full", full.url, "GET", JSONObject(), null, 30_000) as Map<*, *>
      assertEquals(cap, (got["body"] as String).length)
    }
    reply(cap + 1).use { over ->
      val refused = s.refusal("httpRequest", "over", over.url, "GET", JSONObject(), null, 30_000)
      assertEquals("http_failed" to "http_response_too_large", refused.code to refused.message)
    }
  }

  @Test
  fun sseFramesParseAndCapAt256KiB() = Session.launch().use { s ->
    val large = "x".repeat(200 * 1024)
    val half = "y".repeat(150 * 1024)
    // The body holds a comment, a delta event with two data lines, a plain message and a 200 KiB
    // message. It ends with a frame of two 150 KiB data lines, which together pass 256 KiB.
    sse(": note\nid: 1\nevent: delta\ndata: a\ndata:b\n\ndata: c\n\n\ndata: $large\n\ndata: $half\ndata: $half\n\n").use { server ->
      s.warm("streamOpen", "p", server.url, JSONObject())
      assertEquals(
        listOf("open" to "", "delta" to "a\nb", "message" to "c", "message" to large, "error" to "native_stream_frame_too_large"),
        s.drain("p", 5),
      )
    }
  }

  @Test
  fun streamsThatNeverAnswerTimeOutAfter5s() = Session.launch().use { s ->
    RawServer(null).use { silent ->
      s.warm("streamOpen", "t1", silent.url, JSONObject())
      s.warm("streamOpenBudgeted", "t2", silent.url, JSONObject(), System.currentTimeMillis() + 60_000)
      // At 4.8 s neither stream has answered or timed out. By 5.2 s both report the open timeout,
      // including the budgeted one whose deadline is 60 s away.
      s.pass(4_800)
      assertEquals(emptyList<Any>(), s.named("clai.sse.ready"))
      s.pass(400)
      listOf("t1", "t2").forEach { assertEquals(listOf("error" to "native_stream_open_timeout"), s.drain(it, 1)) }
    }
  }

  @Test
  fun traceReloadKeepsTheNewest200() = Session.launch().use { s ->
    val stored = JSONArray((0 until 350).map { JSONObject().put("id", "r$it").put("phase", "signal-http") })
    File(s.app.filesDir, "connection-recovery.json").writeText(stored.toString())
    s.warm("recordTrace", """{"id":"new","phase":"signal-http"}""")
    s.until { s.traceRows()!!.length() <= 200 }
    val rows = s.traceRows()!!.let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }
    // Rows r0 to r150 are dropped: the 199 old rows from r151 to r349 plus the new one make 200.
    assertEquals(listOf("r151", "r152") + (153 until 350).map { "r$it" } + "new", rows)
  }
}
