// Stand-in for React Native's DefaultReactActivityDelegate (activity, main component, fabric flag).
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.s_2

abstract class b_2(activity: Activity, mainComponentName: String, val fabricEnabled: Boolean) :
  s_2(activity, mainComponentName)
