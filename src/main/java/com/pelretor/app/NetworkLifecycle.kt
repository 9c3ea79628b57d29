/*
 * Tracks whether the app is in the foreground and which default network is active, and runs two
 * reachability probes: one against a stored LAN agent endpoint and one against a stored cloud
 * health endpoint. init builds the shared HTTP clients and registers a network callback. Every
 * change of active network calls reset, which evicts pooled connections, clears the proof and
 * bumps generation, so a probe begun before the change cannot publish success. onBackground
 * schedules stream closing after 15 seconds and pauses WebViews, and onResume reverses that and
 * restarts the probes. Both endpoints come from shared preferences that WarmupInterceptor fills
 * from real traffic.
 */
package com.pelretor.app

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.modules.network.ReactCookieJarContainer
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal object NetworkLifecycle {
  /**
   * Result of the latest LAN probe. The default instance (ok false, empty strings) means there is
   * no verified result for the current network.
   */
  data class Proof(
    val ok: Boolean = false,
    val endedAt: Long = 0L,
    val lanBaseUrl: String = "",
    val nonce: String = ""
  )

  private val mainHandler = Handler(Looper.getMainLooper())
  private val connectionPool = ConnectionPool(5, 5, TimeUnit.MINUTES)
  /**
   * Assigned only in init, which happens before started is set, so the probe paths that check
   * started can read it.
   */
  private lateinit var warmClient: OkHttpClient

  @Volatile var active = false
    private set
  @Volatile var connectedAt = 0L
    private set
  @Volatile var connectedElapsed = 0L
    private set
  /**
   * Bumped on every foreground. A close runnable compares it with the value captured when the app
   * went to the background, so after a background, foreground, background sequence only the newest
   * close can still fire.
   */
  @Volatile var idleGeneration = 0L
    private set
  /**
   * Incremented by every reset. Probes capture it when they start and compare it when they finish,
   * so results from a superseded network are discarded.
   */
  @Volatile var generation = 0L
    private set
  private var pendingClose: Runnable? = null
  private var lastNetwork: Network? = null
  /**
   * Separates the first observation of a network, which only records it, from later ones that
   * trigger a reset.
   */
  private var networkKnown = false
  @Volatile var pausedWebViews = 0
    private set
  @Volatile var resumedWebViews = 0
    private set
  /**
   * Allows only one LAN probe round at a time. It is cleared in persistProof, or at once when no
   * endpoint is stored.
   */
  private val probeStarting = AtomicBoolean(false)
  private val cloudProbeRunning = AtomicBoolean(false)
  @Volatile var lastResetAt = 0L
    private set
  @Volatile var lastProbeAt = 0L
  @Volatile var probeSucceeded = false
  @Volatile var proof = Proof()
    private set
  var applicationStartedAt = 0L
    private set
  var startedElapsed = 0L
    private set
  private var connectivityManager: ConnectivityManager? = null
  private var started = false
  @Volatile var warmupModule: ClaiNetworkWarmupModule? = null

  @Synchronized
  fun init(context: Context) {
    // Makes init idempotent, so repeated calls keep the single set of clients and the single
    // network callback.
    if (started) return
    started = true
    applicationStartedAt = System.currentTimeMillis()
    startedElapsed = elapsedRealtime()
    val appContext = context.applicationContext

    // The HTTP cache holds up to 10L * 1024 * 1024 = 10,485,760 bytes.
    val cache = Cache(File(appContext.cacheDir, "http-cache"), 10L * 1024 * 1024)
    val base = OkHttpClientProvider.createClientBuilder().cache(cache).connectionPool(connectionPool).build()
    // Clients from this factory start from base, so they share its cache and connectionPool, and
    // reset's evictAll also drops their connections.
    OkHttpClientProvider.setOkHttpClientFactory { createProbeClient(base, appContext) }
    // Has no cache, no cookies and its own dispatcher. With 1.2 s connect and read timeouts and a
    // 1.5 s call timeout, an unreachable LAN address fails quickly. It keeps base's connection
    // pool.
    warmClient = base.newBuilder()
      .cache(null)
      .cookieJar(CookieJar.NO_COOKIES)
      .dispatcher(Dispatcher())
      .connectTimeout(1200, TimeUnit.MILLISECONDS)
      .readTimeout(1200, TimeUnit.MILLISECONDS)
      .callTimeout(1500, TimeUnit.MILLISECONDS)
      .build()

    connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // On this first call networkKnown is false, so the initial network is recorded without a
    // reset.
    refreshActiveNetwork()
    connectivityManager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        refreshActiveNetwork()
      }

      override fun onLost(network: Network) {
        onNetworkLost(network)
      }
    })
    startProbes(appContext)
  }

  fun onForeground() {
    idleGeneration += 1
    // Cancels a close that is still pending from the last background, so streams stay open on a
    // quick return.
    pendingClose?.let { mainHandler.removeCallbacks(it); pendingClose = null }
    connectedAt = System.currentTimeMillis()
    connectedElapsed = elapsedRealtime()
    refreshActiveNetwork()
    active = true
  }

  @Synchronized
  fun refreshActiveNetwork() {
    val manager = connectivityManager ?: return
    val current = manager.activeNetwork
    // If a known network is replaced, the pool is reset. After a loss lastNetwork is null, so the
    // next available network differs from it and triggers another reset.
    if (networkKnown && current != lastNetwork) reset()
    lastNetwork = current
    networkKnown = true
  }

  fun onBackground(context: Context) {
    active = false
    val snapshot = idleGeneration
    pendingClose?.let { mainHandler.removeCallbacks(it) }
    pendingClose = Runnable {
      // Closes streams only if the app is still in the background and has not come to the
      // foreground since this snapshot was taken.
      if (!active && idleGeneration == snapshot) warmupModule?.closeAllStreams()
    }
    mainHandler.postDelayed(pendingClose!!, 15_000)
    val webViews = collectWebViews(context)
    webViews.forEach { it.onPause() }
    // pauseTimers acts on all WebViews in the process, so calling it on one view is enough.
    webViews.firstOrNull()?.pauseTimers()
    pausedWebViews = webViews.size
  }

  fun onResume(context: Context) {
    // Runs the foreground bookkeeping only when onForeground has not already run.
    if (!active) onForeground()
    val webViews = collectWebViews(context)
    webViews.firstOrNull()?.resumeTimers()
    webViews.forEach { it.onResume() }
    resumedWebViews = webViews.size
    startProbes(context)
  }

  fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

  @Synchronized
  private fun onNetworkLost(network: Network) {
    // Ignores the loss of any network other than the one being tracked.
    if (lastNetwork != network) return
    lastNetwork = null
    reset()
  }

  private fun reset() {
    if (::warmClient.isInitialized) warmClient.connectionPool.evictAll()
    connectionPool.evictAll()
    proof = Proof()
    probeSucceeded = false
    generation += 1
    lastResetAt = System.currentTimeMillis()
  }

  fun startProbes(context: Context) {
    // The cloud probe runs on every call after init, whatever the LAN probe's flag or endpoint.
    if (started) probeCloudEndpoint(context)
    if (!started || !probeStarting.compareAndSet(false, true)) return
    val appContext = context.applicationContext
    val endpoint = appContext.getSharedPreferences("clai.connection.warmup", Context.MODE_PRIVATE)
      .getString("endpoint", null) ?: run {
        // Releases the flag so that a later call can probe once an endpoint is stored.
        probeStarting.set(false)
        return
      }
    val startedAt = System.currentTimeMillis()
    val epoch = generation
    // With startedAt 5000 and pid 4321 this gives "warm-5000-4321", and send appends "-0" or "-1".
    val nonce = "warm-$startedAt-${Process.myPid()}"
    // Clears the previous result so that readers see no verified proof while probing.
    proof = Proof()
    val lock = Any()
    val calls = arrayListOf<Call>()
    val finished = Ref.BooleanRef()
    var attempts = 0

    // A failure only finishes once both attempts have failed; a success finishes at once.
    fun finishOnce(
      ok: Boolean,
      lanBaseUrl: String,
      finalNonce: String,
      error: String,
      call: Call?
    ) {
      // If attempt 0 fails, attempts becomes 1 and the method returns. If attempt 1 then succeeds,
      // it finishes, cancels every other call and persists the result exactly once.
      synchronized(lock) {
        if (finished.element) return
        if (!ok && ++attempts < 2) return
        finished.element = true
        calls.forEach { if (it !== call) it.cancel() }
        persistProof(appContext, startedAt, ok, lanBaseUrl, finalNonce, error, epoch)
      }
    }

    fun send(attempt: Int) {
      synchronized(lock) {
        // Holding the lock means no call is added or started after a result has been persisted.
        if (finished.element) return
        val currentNonce = "$nonce-$attempt"
        try {
          // A stored endpoint that does not parse makes `!!` throw. The exception is caught below
          // and counted as one failed attempt.
          val url = endpoint.toHttpUrlOrNull()!!.newBuilder()
            .addQueryParameter("nonce", currentNonce)
            .build()
          val call = warmClient.newCall(
            Request.Builder().url(url).header("Cache-Control", "no-store").get().build()
          )
          calls.add(call)
          call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
              finishOnce(false, "", "", e.message ?: "probe_failed", null)
            }

            override fun onResponse(call: Call, response: Response) {
              var ok = false
              var lanBaseUrl = ""
              response.use {
                try {
                  // A missing body parses as "{}", which gives an empty lan_addr and nonce, so the
                  // check fails.
                  val json = JSONObject(response.body?.string() ?: "{}")
                  lanBaseUrl = json.optString("lan_addr").trimEnd('/')
                  ok = response.isSuccessful &&
                    json.optString("nonce") == currentNonce &&
                    "$lanBaseUrl/agent/health" == endpoint
                } catch (_: Exception) {
                  ok = false
                }
              }
              finishOnce(ok, lanBaseUrl, currentNonce, if (ok) "" else "probe_mismatch", call)
            }
          })
        } catch (e: Exception) {
          finishOnce(false, "", "", e.message ?: "probe_failed", null)
        }
      }
    }

    send(0)
    // The second attempt starts 180 ms later. If the first has already finished, send returns
    // without making a call.
    Handler(Looper.getMainLooper()).postDelayed({ send(1) }, 180)
  }

  private fun persistProof(
    context: Context,
    startedAt: Long,
    ok: Boolean,
    lanBaseUrl: String,
    nonce: String,
    error: String,
    epoch: Long
  ) {
    // The in-memory proof changes only if no reset happened since the probe started.
    val current = synchronized(this) {
      val matches = epoch == generation
      if (matches) {
        proof = Proof(ok, System.currentTimeMillis(), lanBaseUrl, nonce)
      }
      matches
    }
    // Released even for a stale result, so the next startProbes can begin a fresh round.
    probeStarting.set(false)
    try {
      // The file is written either way. A stale result is recorded with ok false and error
      // "network_changed", and write failures are ignored.
      File(context.filesDir, "connection-warmup.json").writeText(
        JSONObject()
          .put("applicationStartedAt", applicationStartedAt)
          .put("startedAt", startedAt)
          .put("endedAt", System.currentTimeMillis())
          .put("ok", ok && current)
          .put("lanBaseUrl", lanBaseUrl)
          .put("nonce", nonce)
          .put("error", if (current) error else "network_changed")
          .toString()
      )
    } catch (_: Exception) {
    }
  }

  /**
   * Uses longer limits, a 3 s read timeout and a 4 s call timeout. Any response whose body can be
   * read counts as success, whatever its status code.
   */
  private fun probeCloudEndpoint(context: Context) {
    val endpoint = context.applicationContext
      .getSharedPreferences("clai.connection.warmup", Context.MODE_PRIVATE)
      .getString("cloudEndpoint", null) ?: return
    if (!cloudProbeRunning.compareAndSet(false, true)) return
    val epoch = generation
    // Cleared before the call, so readers never see a success left from an earlier round.
    probeSucceeded = false
    try {
      warmClient.newBuilder()
        .callTimeout(4_000, TimeUnit.MILLISECONDS)
        .readTimeout(3_000, TimeUnit.MILLISECONDS)
        .build()
        .newCall(Request.Builder()
          .url(endpoint)
          .header("Cache-Control", "no-store")
          .get()
          .build())
        .enqueue(object : Callback {
          override fun onFailure(call: Call, e: IOException) {
            lastProbeAt = System.currentTimeMillis()
            cloudProbeRunning.set(false)
          }

          override fun onResponse(call: Call, response: Response) {
            try {
              response.use { it.body?.string() }
              // A probe started before a network change must not report success.
              synchronized(NetworkLifecycle) { probeSucceeded = epoch == generation }
            } catch (_: Exception) {
              probeSucceeded = false
            } finally {
              lastProbeAt = System.currentTimeMillis()
              cloudProbeRunning.set(false)
            }
          }
        })
    } catch (_: Exception) {
      // If the call fails to start, for example because the URL is rejected, only the flag is
      // released and lastProbeAt stays unchanged.
      cloudProbeRunning.set(false)
    }
  }

  /**
   * Works only when the context is an Activity; any other context yields an empty list, so the
   * WebView steps do nothing. The walk is depth-first, so firstOrNull is the first WebView found
   * in the tree.
   */
  private fun collectWebViews(context: Context): List<WebView> =
    (context as? Activity)?.window?.decorView
      ?.let { root -> buildList { collectWebViewsInto(this, root) } }
      .orEmpty()

  private fun collectWebViewsInto(result: MutableList<WebView>, view: View) {
    when (view) {
      is WebView -> result += view
      is ViewGroup -> for (i in 0 until view.childCount)
        collectWebViewsInto(result, view.getChildAt(i))
    }
  }

  /**
   * Each client gets a new Dispatcher and a WarmupInterceptor, which records endpoints from the
   * traffic it sees.
   */
  private fun createProbeClient(base: OkHttpClient, context: Context): OkHttpClient =
    base.newBuilder()
      .cookieJar(ReactCookieJarContainer())
      .dispatcher(Dispatcher())
      .addInterceptor(WarmupInterceptor(context))
      .build()

  internal fun isPrivateAddress(host: String): Boolean {
    val parts = host.split('.').mapNotNull { it.toIntOrNull() }
    if (parts.size != 4 || parts.any { it !in 0..255 }) return false
    return parts[0] == 10 ||
      parts[0] == 172 && parts[1] in 16..31 ||
      parts[0] == 192 && parts[1] == 168
  }

}
