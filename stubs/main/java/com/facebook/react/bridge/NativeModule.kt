// Stand-ins for React Native's NativeModule, ReactContextBaseJavaModule, ReactMethod and Promise.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() {}
}

/** Marks a method callable from JavaScript; a blocking synchronous one returns its value directly. */
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
