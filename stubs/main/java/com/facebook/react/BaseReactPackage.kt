// Stand-in for React Native's BaseReactPackage: builds native modules by name and lists them.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

abstract class BaseReactPackage {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider

  open fun createViewManagers(reactContext: ReactApplicationContext): List<*> = emptyList<Any>()
}
