// Stand-ins for React Native's Arguments, ReadableMap, WritableMap, ReadableArray and WritableArray,
// backed by plain collections.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap() = WritableMap()

  @JvmStatic fun createArray() = WritableArray()
}

open class ReadableMap {
  internal val values = LinkedHashMap<String, Any?>()

  fun keySetIterator() = ReadableMapKeySetIterator(values.keys.toList().iterator())

  fun getString(name: String) = values[name] as String?

  fun toHashMap() = HashMap(values.mapValues { plain(it.value) })
}

class ReadableMapKeySetIterator(private val keys: Iterator<String>) {
  fun hasNextKey() = keys.hasNext()

  fun nextKey() = keys.next()
}

class WritableMap : ReadableMap() {
  fun putString(key: String, value: String?) { values[key] = value }

  /**
   * The value stays an Int here, whereas React Native's native map stores every number as a
   * double, so toHashMap there gives a Double.
   */
  fun putInt(key: String, value: Int) { values[key] = value }

  fun putDouble(key: String, value: Double) { values[key] = value }

  fun putBoolean(key: String, value: Boolean) { values[key] = value }

  fun putNull(key: String) { values[key] = null }

  fun putMap(key: String, value: ReadableMap?) { values[key] = value }
}

open class ReadableArray {
  internal val values = ArrayList<Any?>()

  fun toArrayList() = ArrayList(values.map(::plain))
}

class WritableArray : ReadableArray() {
  fun pushString(value: String?) { values += value }

  fun pushMap(value: ReadableMap?) { values += value }
}

/** Plain Kotlin/Java value of a bridge value: maps and arrays become Map and List, Unit null. */
internal fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  Unit -> null
  else -> value
}
