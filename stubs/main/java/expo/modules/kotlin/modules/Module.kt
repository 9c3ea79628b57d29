// Stand-ins for Expo's Module and its ModuleDefinition DSL (Name, Events, OnCreate, OnDestroy and
// AsyncFunction with 0 to 3 typed arguments, which the host calls by name).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.host.emit(name, body)
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var moduleName = ""
  var onCreateBlock: (() -> Unit)? = null
  var onDestroyBlock: (() -> Unit)? = null
  /** Each function's parameter classes and its body over the converted arguments. */
  val functions = HashMap<String, Pair<Array<Class<*>>, (Array<Any?>) -> Any?>>()

  init {
    block()
  }

  fun Name(name: String) {
    moduleName = name
  }

  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreateBlock = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroyBlock = body
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = arrayOf<Class<*>>() to { _ -> body() }
  }

  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0) -> Any?) {
    functions[name] = arrayOf(type<P0>()) to { a -> body(a[0] as P0) }
  }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> Any?) {
    functions[name] = arrayOf(type<P0>(), type<P1>()) to { a -> body(a[0] as P0, a[1] as P1) }
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> Any?) {
    functions[name] = arrayOf(type<P0>(), type<P1>(), type<P2>()) to { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  }

  @PublishedApi internal inline fun <reified T> type(): Class<*> = (typeOf<T>().classifier as KClass<*>).java
}
