// Stand-in for React Native's BaseReactPackage: builds native modules by name and lists them.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

abstract class a_2 {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): l5.a_2

  open fun createViewManagers(reactContext: ReactApplicationContext): List<*> = emptyList<Any>()
}
