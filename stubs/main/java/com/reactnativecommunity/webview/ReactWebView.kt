// Stand-in for react-native-webview's RNCWebView: dispatches its events to the React host and hands
// its selection action mode to SelectionMenuHelper when its custom menu items are the app's.
package com.reactnativecommunity.webview

import android.content.Context
import android.view.ActionMode
import android.webkit.WebView
import com.facebook.react.ReactApplication
import com.reactnativecommunity.webview.events.TopCustomMenuSelectionEvent

open class ReactWebView(context: Context) : WebView(context) {
  var menuCustomItems: List<Map<String, String>>? = null

  fun dispatchEvent(webView: WebView, event: TopCustomMenuSelectionEvent) {
    (webView.context.applicationContext as? ReactApplication)?.getReactHost()?.reactContext?.emit(event.eventName, mapOf("target" to event.viewTag) + event.data.toHashMap())
  }

  override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
    val items = menuCustomItems
    return super.startActionMode(
      if (SelectionMenuHelper.isClaiSelectionMenu(items)) SelectionMenuHelper.createSelectionCallback(this, callback, items) else callback,
      type,
    )
  }
}
