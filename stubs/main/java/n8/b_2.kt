// Stand-in for react-native-webview's TopCustomMenuSelectionEvent: a custom selection-menu item
// was chosen in the view with this tag.
package n8

import com.facebook.react.bridge.WritableMap

class b_2(val viewTag: Int, val data: WritableMap) {
  val eventName = "topCustomMenuSelection"
}
