/*
 * Launches the app in a test session and checks startup and lifecycle. The activity window is
 * shown, and the host exposes exactly the four named native modules. NetworkLifecycle reports the
 * app as active. Pausing then resuming flips NetworkLifecycle.active and raises idleGeneration by
 * one, and the warmup module's lifecycle proof reports the same generation. Back press finishes
 * the activity.
 */
package com.pelretor.app

import host.AppTestRunner
import host.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class AppLifecycleTest {
  @Test
  fun startBringsUpTheHostWithItsModules() = Session.launch().use { session ->
    assertTrue(session.app is MainApplication)
    assertTrue(session.controller.get().window.decorView.isShown)
    assertEquals(
      setOf("ClaiNetworkWarmup", "WebRTCModule", "RNCNetInfo", "ClaiAssets"),
      session.host.moduleNames().toSet(),
    )
    assertTrue(NetworkLifecycle.active)
  }

  @Test
  fun pauseAndResumeMoveTheAppBetweenBackgroundAndForeground() = Session.launch().use { session ->
    val generation = NetworkLifecycle.idleGeneration
    session.controller.pause()
    assertFalse(NetworkLifecycle.active)
    session.controller.resume()
    assertTrue(NetworkLifecycle.active)
    assertEquals(generation + 1, NetworkLifecycle.idleGeneration)
    val proof = session.call("ClaiNetworkWarmup", "getLifecycleProof", org.json.JSONArray()) as Map<*, *>
    // The proof carries its numbers as doubles, so the expected generation is converted before
    // comparing.
    assertEquals((generation + 1).toDouble(), proof["generation"])

    session.controller.get().onBackPressed()
    assertTrue(session.controller.get().isFinishing)
  }
}
