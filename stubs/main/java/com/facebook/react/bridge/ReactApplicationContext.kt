// Stand-in for React Native's ReactApplicationContext: the application context the host's native
// modules share, through which they reach one another and emit events to JavaScript (the host).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.ReactHost
import java.lang.reflect.Proxy

class ReactApplicationContext(base: Context, private val host: ReactHost) : ContextWrapper(base) {
  @Volatile var currentActivity: Activity? = null

  fun <T : NativeModule> getNativeModule(moduleClass: Class<T>): T? = host.nativeModule(moduleClass)

  /** Every method of the returned JavaScript module is an emit(name, data) to the host. */
  fun <T> getJSModule(moduleClass: Class<T>): T =
    moduleClass.cast(Proxy.newProxyInstance(moduleClass.classLoader, arrayOf(moduleClass)) { _, _, args ->
      host.emit(args[0] as String, args.getOrNull(1))
      null
    })

  internal fun emit(name: String, data: Any?) = host.emit(name, data)
}
