// Stand-in for React Native's ReactNativeApplicationEntryPoint. It loads the engine's native
// libraries, which no JVM here has: nothing to load.
package com.facebook.react

import android.app.Application

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(application: Application) {}
}
