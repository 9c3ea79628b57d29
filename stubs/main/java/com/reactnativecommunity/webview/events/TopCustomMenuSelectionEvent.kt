// Stand-in for react-native-webview's TopCustomMenuSelectionEvent: a custom selection-menu item
// was chosen in the view with this tag.
package com.reactnativecommunity.webview.events

import com.facebook.react.bridge.WritableMap

class TopCustomMenuSelectionEvent(val viewTag: Int, val data: WritableMap) {
  val eventName = "topCustomMenuSelection"
}
