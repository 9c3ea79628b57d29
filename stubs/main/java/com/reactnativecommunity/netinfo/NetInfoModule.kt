// Stand-in for @react-native-community/netinfo's NetInfoModule.
package com.reactnativecommunity.netinfo

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * This module has no methods, unlike NetInfo's, which reports the connection state.
 */
class NetInfoModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "RNCNetInfo"
}
