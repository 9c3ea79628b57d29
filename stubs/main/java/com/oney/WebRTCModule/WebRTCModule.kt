// Stand-in for react-native-webrtc's WebRTCModule. No peer connections exist here: what is sent on
// a data channel goes to the host as a "dataChannelSend" event.
package com.oney.WebRTCModule

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class WebRTCModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "WebRTCModule"

  @ReactMethod
  fun dataChannelSend(peerId: Int, tag: String, data: String, type: String) =
    reactApplicationContext.emit("dataChannelSend", mapOf("peerId" to peerId, "tag" to tag, "data" to data, "type" to type))
}
