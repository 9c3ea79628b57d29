// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter, which
// ReactApplicationContext.getJSModule hands to the host's event listener.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
