// Stand-in for Expo's AppContext: what a module sees of the React host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.x_2

class AppContext(internal val host: x_2) {
  val reactContext: Context? get() = host.reactContext

  val currentActivity: Activity? get() = host.reactContext?.currentActivity
}
