/*
 * Exercises the jobs of the ClaiNetworkWarmup module through the session bridge. These cover the
 * OkHttp interceptor that learns endpoints from traffic, LAN and cloud probes, and budgeted,
 * cancellable HTTP calls with signaling traces. They also cover event streams read by draining,
 * the content cache, data-channel streams, request tracing that works only in a QA build, and the
 * proof maps. Values cross the bridge, so proof numbers are compared as doubles while HTTP
 * statuses and peer ids come back as ints.
 */
package com.pelretor.app

import android.content.pm.ApplicationInfo
import host.AppTestRunner
import host.Session
import java.io.File
import java.lang.reflect.Proxy
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.util.ReflectionHelpers
import com.facebook.react.modules.network.OkHttpClientProvider

@RunWith(AppTestRunner::class)
class WarmupJobsTest {
  @Test
  fun interceptorLearnsEndpointsFromTraffic() = Session.launch().use { s ->
    assertTrue(OkHttpClientProvider.getOkHttpClient().interceptors.any { it is WarmupInterceptor })
    val prefs = s.app.getSharedPreferences("clai.connection.warmup", 0)
    // Feeds one request through a fresh WarmupInterceptor. The proxy chain answers request() with
    // that request and every other call with a response carrying the given code.
    fun see(url: String, code: Int = 200) {
      val request = Request.Builder().url(url).build()
      val chain = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Interceptor.Chain::class.java)) { _, m, _ ->
        if (m.name == "request") request
        else Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("").build()
      } as Interceptor.Chain
      WarmupInterceptor(s.app).intercept(chain)
    }
    // Only the https host on the mobile API path is kept, reduced to its origin plus /health. The
    // plain http host after it leaves the stored value unchanged.
    see("https://api.example.test/api/v1/mobile/heavy-transfers/1?x=1")
    see("http://other.example.test/api/v1/mobile/x")
    assertEquals("https://api.example.test/health", prefs.getString("cloudEndpoint", null))
    // None of the next three is stored: a 503 answer, a public address, and a private address
    // without the agent health path.
    see("http://10.1.2.3:8080/agent/health?nonce=n", 503)
    see("http://8.8.8.8/agent/health?nonce=n")
    see("http://192.168.0.5/health")
    assertNull(prefs.getString("endpoint", null))
    see("http://172.16.0.9:8080/agent/health?nonce=n")
    // A successful agent health call to a private address is stored without its query string.
    assertEquals("http://172.16.0.9:8080/agent/health", prefs.getString("endpoint", null))
  }

  @Test
  fun lanProbeProvesNonceAndCloudProbeWarms() = Session.launch().use { s ->
    val before = System.currentTimeMillis()
    // Seeded before probeLan, so the cloud warmup has an endpoint when the probe runs.
    s.app.getSharedPreferences("clai.connection.warmup", 0).edit().putString("cloudEndpoint", "${s.server.url()}/health").commit()
    s.probeLan()
    s.until { s.proof()["cloudWarmOk"] == true }
    val proof = s.proof()
    assertEquals(s.server.url(), proof["lanBaseUrl"])
    assertTrue(proof["nonce"].toString().matches(Regex("warm-\\d+-\\d+-[01]")))
    assertTrue(proof["cloudWarmAt"] as Double >= before)
    // The probe result is also written to connection-warmup.json, with an empty error on success.
    val file = JSONObject(File(s.app.filesDir, "connection-warmup.json").readText())
    assertEquals(listOf(true, s.server.url(), proof["nonce"], ""), listOf("ok", "lanBaseUrl", "nonce", "error").map(file::get))
  }

  @Test
  fun httpRequestsResolveCancelAndTraceSignaling() = Session.launch().use { s ->
    val got = s.warm("httpRequest", "a", "${s.server.url()}/health", "GET", JSONObject(), null, 5000) as Map<*, *>
    assertEquals(listOf(200, """{"status":"ok"}"""), listOf(got["status"], got["body"]))
    val deadline = System.currentTimeMillis() + 5000
    // httpRequestBudgeted takes an absolute deadline in epoch milliseconds, where httpRequest
    // takes a relative timeout (the 5000 above).
    val posted = s.warm("httpRequestBudgeted", "b", "${s.server.url()}/rtc/offer", "POST", JSONObject().put("Content-Type", "text/plain"), "sdp", deadline)
    // A 404 still resolves with its status rather than rejecting.
    assertEquals(404, (posted as Map<*, *>)["status"])
    RawServer(null).use { silent ->
      val held = s.later("httpRequest", "c", "${silent.url}/v1/rtc/offer", "POST", JSONObject(), "{}", 30_000)
      s.warm("cancelHttp", "c")
      assertEquals("http_failed", held.rejection().code)
    }
    // Only the signaling calls, b to /rtc/offer and c to /v1/rtc/offer, are traced, as
    // signal-<id>. The /health call a leaves no row.
    s.until { s.traceRows()?.length() == 2 }
    val rows = s.traceRows()!!.let { a -> List(a.length()) { a.getJSONObject(it) } }.associateBy { it.getString("id") }
    assertEquals(setOf("signal-b", "signal-c"), rows.keys)
    assertEquals(listOf("signal-http", false, false), listOf("phase", "failed", "cancelled").map(rows["signal-b"]!!::get))
    assertEquals(listOf(true, true), listOf("failed", "cancelled").map(rows["signal-c"]!!::get))
    // The completed call records when its headers arrived.
    assertTrue(rows["signal-b"]!!.getLong("headersAt") > 0)
  }

  @Test
  fun eventStreamDeliversThroughDrain() = Session.launch().use { s ->
    sse("data: hello\n\n").use { server ->
      s.warm("streamOpen", "s1", "${server.url}/events", JSONObject().put("Authorization", "Bearer t"))
      // Readiness arrives as a clai.sse.ready event carrying the stream id.
      s.until { "s1" in s.named("clai.sse.ready") }
      // The stream yields an open event with empty data, then the data line as a message, since
      // the frame names no event.
      assertEquals(listOf("open" to "", "message" to "hello"), s.drain("s1", 2))
      s.warm("streamClose", "s1")
      // After closing, draining the same id gives an empty list.
      assertEquals(emptyList<Any>(), s.warm("drainStream", "s1"))
    }
  }

  @Test
  fun contentCacheStoresHashesAndListsLegacyKeys() = Session.launch().use { s ->
    val key = "clai.mobile.draft.v1.abc"
    // The expected hex digest of "hello". hashContentCacheValue returns it, and
    // readContentCacheWithHash reports it next to the value.
    val hello = "2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824"
    assertEquals(hello, s.warm("hashContentCacheValue", "hello"))
    assertNull(s.warm("writeContentCache", key, "hello"))
    assertEquals("hello", s.warm("readContentCache", key))
    assertEquals(mapOf("value" to "hello", "digest" to hello), s.warm("readContentCacheWithHash", key))
    val dir = File(s.app.filesDir, "control-plane-cache")
    // Each key is stored as one file under control-plane-cache, and delete removes that file.
    assertEquals(1, dir.list()!!.size)
    assertNull(s.warm("deleteContentCache", key))
    assertEquals(0, dir.list()!!.size)
    assertNull(s.warm("readContentCache", key))
    // For a missing key, both value and digest read as null.
    assertEquals(mapOf("value" to null, "digest" to null), s.warm("readContentCacheWithHash", key))
    // Legacy SecureStore entries carry a key_v1- prefix. Only the clai.mobile entries are listed,
    // with the prefix stripped; token is left out, and the expected list is in sorted order.
    s.app.getSharedPreferences("SecureStore", 0).edit().putString("key_v1-clai.mobile.outbox.v1", "x")
      .putString("key_v1-clai.mobile.conv-list.1", "y").putString("key_v1-token", "z").commit()
    assertEquals(listOf("clai.mobile.conv-list.1", "clai.mobile.outbox.v1"), s.warm("listLegacyContentCacheKeys"))
  }

  @Test
  fun dcStreamsSendAndCancelOnClose() = Session.launch().use { s ->
    assertEquals(true, s.warm("openDcStream", "k1", 7, "rpc", """{"request_id":"r1"}"""))
    assertEquals(true, s.warm("openDcStream", "k2", 7, "rpc", """{"request_id":"r2"}"""))
    // k2 is unregistered, so it gets no cancel when the app goes to the background.
    s.warm("unregisterDcStream", "k2")
    s.controller.pause()
    // While paused, new streams are refused and nothing is sent for them.
    assertEquals(false, s.warm("openDcStream", "k3", 7, "rpc", """{"request_id":"r3"}"""))
    // Just over 15 s in the background passes the 15000 ms grace the lifecycle proof reports. Open
    // streams then get a cancel, and since only k1 is still registered, only r1 gets one.
    s.pass(15_100)
    s.controller.resume()
    val sent = s.named("dataChannelSend").map { it as Map<*, *> }
    assertEquals(
      listOf("""{"request_id":"r1"}""", """{"request_id":"r2"}""", """{"type":"cancel","request_id":"r1"}"""),
      sent.map { it["data"] },
    )
    // Every send goes to peer 7 on the rpc tag as text.
    assertEquals(setOf(listOf(7, "rpc", "text")), sent.map { listOf(it["peerId"], it["tag"], it["type"]) }.toSet())
  }

  @Test
  fun tracesRecordAndAppRequestsOnlyInQaBuild() = Session.launch().use { s ->
    val request = """{"path":"/agent/ext/notes/run","build":"test-abcdef0-p1","at":5000,"ms":250,"routes":["lan","x","dc"],"status":200}"""
    val trace = """{"id":"t1","phase":"signal-http","x":1}"""
    s.warm("recordAppRequest", request)
    // The other-phase trace is not kept, and the first recordAppRequest writes nothing, so the
    // file holds only the signal-http trace.
    s.warm("recordTrace", """{"id":"t0","phase":"other"}""")
    s.warm("recordTrace", trace)
    s.until { s.traceRows() != null }
    assertEquals("[$trace]", File(s.app.filesDir, "connection-recovery.json").readText())
    // After the package is renamed to com.pelretor.app.v3test and marked debuggable, the same
    // request is traced and qaTracingAllowed turns true.
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(s.app.baseContext, "mPackageInfo"), "mPackageName", "com.pelretor.app.v3test")
    s.app.applicationInfo.flags = s.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    s.warm("recordAppRequest", request)
    s.until { s.traceRows()!!.length() == 2 }
    val row = s.traceRows()!!.getJSONObject(1)
    // The row gets id app-<at>-<n> and endedAt at + ms, which is 5000 + 250 = 5250. Its routes
    // drop x, and it keeps the status.
    assertEquals(
      listOf("app-5000-1", "app-request", 5250, "[\"lan\",\"dc\"]", 200),
      listOf("id", "phase", "endedAt", "routes", "status").map { row.get(it).toString().toIntOrNull() ?: row.get(it).toString() },
    )
    assertEquals(true, s.proof()["qaTracingAllowed"])
  }

  @Test
  fun proofsReportLifecycleAndProbeState() = Session.launch().use { s ->
    val proof = s.proof()
    assertEquals(listOf(true, false), listOf(proof["foreground"], proof["qaTracingAllowed"]))
    // The proof generations mirror NetworkLifecycle's counters at the time of the call.
    assertEquals(NetworkLifecycle.idleGeneration.toDouble(), proof["lifecycleGeneration"])
    assertEquals(NetworkLifecycle.generation.toDouble(), proof["networkGeneration"])
    assertTrue(proof["applicationStartedAt"] as Double > 0 && proof["foregroundAt"] as Double > 0)
    val life = s.warm("getLifecycleProof") as Map<*, *>
    // The lifecycle proof measures with elapsed realtime and reports a 15000 ms background grace.
    assertEquals(listOf("android-elapsed-realtime", true, 15000.0), listOf(life["clockSource"], life["foreground"], life["backgroundGraceMs"]))
    assertTrue(life["monotonicNow"] as Double >= life["foregroundMonotonic"] as Double)
    assertTrue(life["applicationStartedMonotonic"] as Double > 0)
    s.controller.pause()
    // Both proofs are read during the pause, and both must report the app as not in the
    // foreground.
    val paused = listOf((s.warm("getLifecycleProof") as Map<*, *>)["foreground"], s.proof()["foreground"])
    s.controller.resume()
    assertEquals(listOf(false, false), paused)
  }
}
