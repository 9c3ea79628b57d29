// Stand-in for Expo's ReactActivityDelegateWrapper: passes the activity's lifecycle to the wrapped
// delegate.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(activity: Activity, val isNewArchitectureEnabled: Boolean, private val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, delegate.mainComponentName) {
  /**
   * This only forwards the call, whereas Expo's wrapper also notifies its packages' activity
   * lifecycle listeners.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()
}
