/*
 * The start: runs the app under Robolectric in place of a device. MainApplication comes from the
 * manifest, MainActivity is created and resumed, which brings the React host up, and the backend
 * stand-in listens on a loopback port. Playing the JavaScript side, it reads the call file named by
 * the system property "calls", one line each:
 *   Module.method [json args]   called through the host; ${filesDir}, ${cacheDir}, ${server} and
 *                               ${last.key.0...} (a value from the previous result) are filled in
 *   pause | resume              the user leaves or comes back to the app
 *   share <file> [mime]         the device keeps a copy of the file in its shared storage and
 *                               another app sends it to MainActivity
 *   wait <ms>                   that much time passes, on the main looper's clock too
 * It prints every return value, resolve or reject and every event, and runs the services that the
 * app starts.
 */
package host

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.pelretor.app.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(AppTestRunner::class)
class AppStart {
  @Test
  fun start() {
    Session.launch().use { session ->
      session.print("modules ${session.host.moduleNames()}")
      System.getProperty("calls")?.takeIf { it.isNotBlank() }?.let { path ->
        File(path).readLines().forEach(session::play)
      }
    }
  }
}

/** One launched app with its backend; tests drive it the same way the call file does. */
class Session private constructor(val server: BackendServer) : AutoCloseable {
  val app = RuntimeEnvironment.getApplication()
  val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
  val host: ReactHost = (app as ReactApplication).getReactHost()
  val events = mutableListOf<Pair<String, Any?>>()
  private var last: Any? = null
  private val services = HashMap<String, ServiceController<out Service>>()
  private var startId = 0

  init {
    host.eventListener = { name, payload ->
      synchronized(events) { events += name to payload }
      print("event $name ${json(payload)}")
    }
  }

  fun print(text: String) = synchronized(System.out) { println(text) }

  fun play(line: String) {
    val text = line.trim()
    if (text.isEmpty() || text.startsWith("#")) return
    val words = text.split(Regex("\\s+"), 3)
    when (words[0]) {
      "pause" -> controller.pause()
      "resume" -> controller.resume()
      "wait" -> pass(words[1].toLong())
      "share" -> share(File(words[1]), words.getOrNull(2))
      else -> {
        val (module, method) = words[0].split('.', limit = 2)
        val args = JSONArray(fill(text.substringAfter(words[0]).trim().ifEmpty { "[]" }))
        try {
          print("${words[0]} -> ${json(call(module, method, args))}")
        } catch (error: Exception) {
          print("${words[0]} !! ${error.cause ?: error}")
        }
      }
    }
  }

  /** Calls through the host as the bridge would and waits for the result, keeping the main looper and services going. */
  fun call(module: String, method: String, args: JSONArray): Any? {
    val future = host.call(module, method, args)
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
    while (!future.isDone && System.nanoTime() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      runServices()
      Thread.sleep(5)
    }
    return future.get(0, TimeUnit.SECONDS).also { last = it }
  }

  /** Lets real time and the main looper's clock move on together. */
  fun pass(ms: Long) {
    var left = ms
    while (left > 0) {
      val step = minOf(left, 10L)
      Thread.sleep(step)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      runServices()
      left -= step
    }
  }

  fun share(file: File, mime: String?) {
    val copy = File(Environment.getExternalStorageDirectory(), "Download/${file.name}")
    copy.parentFile!!.mkdirs()
    file.copyTo(copy, overwrite = true)
    controller.newIntent(
      Intent(Intent.ACTION_SEND)
        .setType(mime ?: "application/octet-stream")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(copy))
    )
  }

  /** Starts or restarts each service that the app asked for, and ends those that stopped themselves. */
  fun runServices() {
    services.entries.removeIf { (_, service) ->
      shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() }
    }
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      val name = intent.component!!.className
      val service = services.getOrPut(name) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
      }
      service.withIntent(intent).startCommand(0, ++startId)
    }
  }

  private fun fill(text: String) = Regex("\\$\\{([^}]+)}").replace(text) { match ->
    when (val key = match.groupValues[1]) {
      "filesDir" -> app.filesDir.path
      "cacheDir" -> app.cacheDir.path
      "server" -> server.url()
      else -> key.split('.').drop(1).fold(last) { value, part ->
        when (value) {
          is Map<*, *> -> value[part]
          is List<*> -> value.getOrNull(part.toInt())
          else -> null
        }
      }.toString()
    }
  }

  override fun close() {
    controller.pause().stop().destroy()
    services.values.forEach { it.destroy() }
    server.stop()
  }

  companion object {
    fun launch() = Session(BackendServer.start())

    fun json(value: Any?): String = when (val wrapped = JSONObject.wrap(value)) {
      null -> "null"
      is String -> JSONObject.quote(wrapped)
      else -> wrapped.toString()
    }
  }
}
