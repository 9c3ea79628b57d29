package app.share

import host.Session
import java.util.concurrent.ExecutionException
import org.json.JSONArray
import org.junit.Assert.assertThrows

fun Session.assets(method: String, vararg args: Any?) = call("ClaiAssets", method, JSONArray(args.toList()))

fun Session.refusal(method: String, vararg args: Any?): String? =
  assertThrows(ExecutionException::class.java) { assets(method, *args) }.cause!!.message

fun Session.eventsNamed(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second as Map<*, *> } }
