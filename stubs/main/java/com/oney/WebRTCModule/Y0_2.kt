// Stand-in for react-native-webrtc's own package (WebRTCModulePackage).
package com.oney.WebRTCModule

import com.facebook.react.a_2
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo

class Y0_2 : a_2() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "WebRTCModule") WebRTCModule(reactContext) else null

  override fun getReactModuleInfoProvider() = l5.a_2 {
    mapOf("WebRTCModule" to ReactModuleInfo("WebRTCModule", WebRTCModule::class.java.name, false, false, false, false))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<*> = listOf(RTCVideoViewManager())
}
