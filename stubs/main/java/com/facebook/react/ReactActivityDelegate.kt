// Stand-in for React Native's ReactActivityDelegate: starts the application's React host and passes
// the activity's lifecycle on to it.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  private val host: ReactHost get() = (activity.application as ReactApplication).getReactHost()

  open fun onCreate(savedInstanceState: Bundle?) {
    host.start()
    activity.setContentView(FrameLayout(activity))
  }

  open fun onResume() = host.onHostResume(activity)

  open fun onPause() = host.onHostPause()

  open fun onDestroy() = host.onHostDestroy(activity)
}
