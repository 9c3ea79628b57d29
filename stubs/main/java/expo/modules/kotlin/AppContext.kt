// Stand-in for Expo's AppContext: what a module sees of the React host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost

class AppContext(internal val host: ReactHost) {
  val reactContext: Context? get() = host.reactContext

  val currentActivity: Activity? get() = host.reactContext?.currentActivity
}
