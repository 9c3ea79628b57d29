// Stand-in for react-native-webrtc's own package (WebRTCModulePackage).
package com.oney.WebRTCModule

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class WebRTCModulePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "WebRTCModule") WebRTCModule(reactContext) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf("WebRTCModule" to ReactModuleInfo("WebRTCModule", WebRTCModule::class.java.name, false, false, false, false))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<*> = listOf(RTCVideoViewManager())
}
