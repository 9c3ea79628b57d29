// Stand-in for React Native's ReactHost (with Expo's modules): creates the ReactApplicationContext,
// the packages' native modules and the Expo modules, calls their methods by name as the bridge does
// and passes every event they emit to eventListener.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.plain
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject

/** A promise rejected with code and message. */
class PromiseRejection(val code: String?, message: String?, cause: Throwable? = null) : Exception(message, cause)

class ReactHost(private val context: Context, private val packages: List<BaseReactPackage>, private val expoModules: List<Module>) {
  @Volatile var reactContext: ReactApplicationContext? = null
    private set
  private val nativeModules = LinkedHashMap<String, NativeModule>()
  private val expo = LinkedHashMap<String, Pair<Module, ModuleDefinition>>()
  @Volatile var eventListener: ((name: String, payload: Any?) -> Unit)? = null

  @Synchronized fun start() {
    if (reactContext != null) return
    val rc = ReactApplicationContext(context, this)
    reactContext = rc
    for (p in packages) for (name in p.getReactModuleInfoProvider().getReactModuleInfos().keys) {
      p.getModule(name, rc)?.let { nativeModules[it.getName()] = it }
    }
    for (m in expoModules) {
      m.appContext = AppContext(this)
      val definition = m.definition()
      expo[definition.moduleName] = m to definition
      definition.onCreateBlock?.invoke()
    }
  }

  fun moduleNames(): List<String> = nativeModules.keys.toList() + expo.keys

  fun module(name: String): Any? = nativeModules[name] ?: expo[name]?.first

  internal fun <T : NativeModule> nativeModule(moduleClass: Class<T>): T? =
    nativeModules.values.firstOrNull(moduleClass::isInstance)?.let(moduleClass::cast)

  internal fun emit(name: String, payload: Any?) {
    eventListener?.invoke(name, plain(payload))
  }

  /** Calls a @ReactMethod or an Expo AsyncFunction; the future holds its result or failure. */
  fun call(module: String, method: String, args: JSONArray): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    // Unlike React Native, which queues calls to its native modules thread, this stub finds the
    // method by name through reflection and runs it at once on the caller's thread.
    try {
      val native = nativeModules[module]
      if (native != null) {
        val target = native.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
          ?: throw IllegalArgumentException("no method $module.$method")
        val types = target.parameterTypes
        val values = Array(types.size) { i ->
          if (types[i] == Promise::class.java) promise(result) else convert(args.opt(i), types[i])
        }
        val value = target.invoke(native, *values)
        if (types.lastOrNull() != Promise::class.java) result.complete(plain(value))
      } else {
        val function = expo[module]?.second?.functions?.get(method) ?: throw IllegalArgumentException("no function $module.$method")
        val types = function.first
        result.complete(plain(function.second(Array(types.size) { convert(args.opt(it), types[it]) })))
      }
    } catch (e: InvocationTargetException) {
      result.completeExceptionally(e.cause)
    } catch (e: Exception) {
      result.completeExceptionally(e)
    }
    return result
  }

  fun onHostResume(activity: Activity) {
    reactContext?.currentActivity = activity
  }

  /**
   * This does nothing in the stub, whereas React Native's host moves its modules into the paused
   * lifecycle state.
   */
  fun onHostPause() {}

  fun onHostDestroy(activity: Activity) {
    if (reactContext?.currentActivity === activity) reactContext?.currentActivity = null
  }

  /** Invalidates the native modules and runs the Expo modules' OnDestroy. */
  @Synchronized fun destroy() {
    nativeModules.values.forEach { it.invalidate() }
    expo.values.forEach { it.second.onDestroyBlock?.invoke() }
    nativeModules.clear()
    expo.clear()
    reactContext = null
  }

  private fun promise(result: CompletableFuture<Any?>) = object : Promise {
    override fun resolve(value: Any?) {
      result.complete(plain(value))
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
      result.completeExceptionally(PromiseRejection(code, message, throwable))
    }
  }

  /** A JSON argument as the parameter type wants it: objects and arrays become ReadableMap and
   * ReadableArray (or Map and List), numbers Int or Double. */
  private fun convert(arg: Any?, type: Class<*>): Any? {
    val value = bridgeValue(arg)
    return when {
      value == null -> null
      type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
      type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
      type.isInstance(value) -> value
      else -> plain(value)
    }
  }

  private fun bridgeValue(arg: Any?): Any? = when (arg) {
    JSONObject.NULL -> null
    is JSONObject -> WritableMap().apply { arg.keys().forEach { values[it] = bridgeValue(arg.get(it)) } }
    is JSONArray -> WritableArray().apply { for (i in 0 until arg.length()) values += bridgeValue(arg.get(i)) }
    else -> arg
  }
}
