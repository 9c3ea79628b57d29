// Stand-in for react-native-webview's lookup of a WebView's React tag: the id of the wrapper view
// that holds it, or its own id when it has none.
package com.reactnativecommunity.webview

import android.view.View

object WebViewTagResolver {
  @JvmStatic fun getReactTag(view: View): Int = ((view.parent as? View) ?: view).id
}
