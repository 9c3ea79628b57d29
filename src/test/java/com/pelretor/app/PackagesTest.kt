/*
 * Checks the two React Native packages the host registers. WebRTCPackage records a start and end
 * time for module creation, and the warmup proof reports the start as rtcInitStartedAt. It
 * resolves only the exact module name and installs encoder and decoder factories that list no
 * codecs and create nothing. It also adds a single video view manager. NetInfoPackage resolves
 * only RNCNetInfo and marks it as a TurboModule.
 */
package com.pelretor.app

import com.oney.WebRTCModule.RTCVideoViewManager
import com.oney.WebRTCModule.WebRTCModule
import com.oney.WebRTCModule.WebRTCModuleOptions
import com.reactnativecommunity.netinfo.NetInfoModule
import com.reactnativecommunity.netinfo.NetInfoPackage
import host.AppTestRunner
import host.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.webrtc.VideoCodecInfo

@RunWith(AppTestRunner::class)
class PackagesTest {
  @Test
  fun webRtcPackageBuildsCodecLessModuleAndTimesIt() = Session.launch().use { s ->
    val start = WebRTCPackage.getModuleStartTime()
    // The start time must be positive and no later than the end time.
    assertTrue(start in 1..WebRTCPackage.getModuleEndTime())
    assertEquals(start.toDouble(), s.proof()["rtcInitStartedAt"])
    assertTrue(s.host.module("WebRTCModule") is WebRTCModule)
    val rc = s.host.reactContext!!
    val pkg = WebRTCPackage()
    // Lookup is case-sensitive, so the lowercase name yields null.
    assertNull(pkg.getModule("webrtcmodule", rc))
    assertTrue(pkg.getModule("WebRTCModule", rc) is WebRTCModule)
    val options = WebRTCModuleOptions.getInstance()
    assertEquals(0, options.videoEncoderFactory.getSupportedCodecs().size + options.videoDecoderFactory.getSupportedCodecs().size)
    assertNull(options.videoEncoderFactory.createEncoder(VideoCodecInfo()) ?: options.videoDecoderFactory.createDecoder(VideoCodecInfo()))
    val info = pkg.getReactModuleInfoProvider().reactModuleInfos.values.single()
    assertEquals("WebRTCModule" to WebRTCModule::class.java.name, info.name to info.className)
    assertTrue(pkg.createViewManagers(rc).single() is RTCVideoViewManager)
  }

  @Test
  fun netInfoPackageRegistersRncNetInfo() = Session.launch().use { s ->
    assertTrue(s.host.module("RNCNetInfo") is NetInfoModule)
    val rc = s.host.reactContext!!
    val pkg = NetInfoPackage()
    assertTrue(pkg.getModule("RNCNetInfo", rc) is NetInfoModule)
    // The unprefixed name NetInfo is not resolved; only RNCNetInfo is.
    assertNull(pkg.getModule("NetInfo", rc))
    val info = pkg.reactModuleInfoProvider.reactModuleInfos.values.single()
    assertEquals("RNCNetInfo" to true, info.name to info.isTurboModule)
  }
}
