// Stand-in for React Native's DefaultReactActivityDelegate (activity, main component, fabric flag).
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

abstract class DefaultReactActivityDelegate(activity: Activity, mainComponentName: String, val fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)
