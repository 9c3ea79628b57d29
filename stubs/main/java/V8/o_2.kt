// Stand-in for Expo's ReactActivityDelegateWrapper: passes the activity's lifecycle to the wrapped
// delegate.
package V8

import android.app.Activity
import android.os.Bundle
import com.facebook.react.s_2

class o_2(activity: Activity, val isNewArchitectureEnabled: Boolean, private val delegate: s_2) :
  s_2(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  companion object q
}
