/*
 * Drives network changes through the callbacks registered on the shadow ConnectivityManager and
 * checks what NetworkLifecycle and the warmup module do. Re-announcing the current network keeps
 * the LAN probe result, the generation and the pooled connections. Switching to a different
 * network clears the LAN base URL and nonce, raises the generation, stamps poolResetAt and empties
 * OkHttp's shared pool. Losing that network raises the generation once more.
 */
package com.pelretor.app

import android.net.ConnectivityManager
import host.AppTestRunner
import host.Session
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.facebook.react.modules.network.OkHttpClientProvider

/** The only Session of its JVM, so NetworkLifecycle's callback sits on this app's ConnectivityManager. */
@RunWith(AppTestRunner::class)
class NetworkChangeTest {
  @Test
  fun networkChangeResetsProofGenerationAndPool() = Session.launch().use { s ->
    val manager = s.app.getSystemService(ConnectivityManager::class.java)!!
    val callbacks = shadowOf(manager).networkCallbacks
    s.probeLan()
    // An HTTP call through the module leaves a connection in the shared pool, which the later
    // reset must drop.
    s.warm("httpRequest", "a", "${s.server.url()}/health", "GET", JSONObject(), null, 5000)
    val generation = NetworkLifecycle.generation
    callbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
    assertEquals(listOf(true, generation.toDouble()), listOf("ok", "networkGeneration").map(s.proof()::get))
    assertTrue(OkHttpClientProvider.getOkHttpClient().connectionPool.connectionCount() > 0)

    val before = System.currentTimeMillis()
    val old = manager.activeNetwork
    // Making Wi-Fi active gives activeNetwork a new identity, checked below, which is what the
    // callbacks then report as a change.
    shadowOf(manager).setActiveNetworkInfo(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
    val wifi = manager.activeNetwork!!
    assertNotEquals(old, wifi)
    callbacks.forEach { it.onAvailable(wifi) }
    val proof = s.proof()
    assertEquals(listOf(false, "", "", (generation + 1).toDouble()), listOf("ok", "lanBaseUrl", "nonce", "networkGeneration").map(proof::get))
    assertTrue(proof["poolResetAt"] as Double >= before)
    assertEquals(0, OkHttpClientProvider.getOkHttpClient().connectionPool.connectionCount())
    callbacks.forEach { it.onLost(wifi) }
    assertEquals((generation + 2).toDouble(), s.proof()["networkGeneration"])
  }
}
