/*
 * Shared helpers for the warmup tests, all calling the ClaiNetworkWarmup module over the session
 * bridge. warm waits for a call's result, while later returns a Future, so tests can hold calls
 * open, cancel them or read their PromiseRejection. until polls a condition for up to 15 seconds
 * and advances the session with pass between checks. RawServer gives tests a loopback socket that
 * sends a fixed raw reply, trickles it byte by byte, or stays silent.
 */
package com.pelretor.app

import com.facebook.react.PromiseRejection
import host.Session
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue

fun Session.warm(method: String, vararg args: Any?) = call("ClaiNetworkWarmup", method, JSONArray(args.toList()))

fun Session.later(method: String, vararg args: Any?) = host.call("ClaiNetworkWarmup", method, JSONArray(args.toList()))

/**
 * Waits up to 30 seconds; the call must fail, and the cause is unwrapped as the rejection carrying
 * code and message.
 */
fun Future<*>.rejection() = assertThrows(ExecutionException::class.java) { get(30, TimeUnit.SECONDS) }.cause as PromiseRejection

fun Session.refusal(method: String, vararg args: Any?) = later(method, *args).rejection()

fun Session.proof() = warm("getProof") as Map<*, *>

/**
 * Reads events under their own lock and returns the payloads of the entries with that name, in
 * order.
 */
fun Session.named(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second } }

fun Session.until(check: () -> Boolean) {
  val end = System.currentTimeMillis() + 15_000
  while (!check()) {
    assertTrue("timed out", System.currentTimeMillis() < end)
    pass(20)
  }
}

/** Drains stream id until n events came, as (type, data). */
fun Session.drain(id: String, n: Int): List<Pair<Any?, Any?>> {
  val out = mutableListOf<Map<*, *>>()
  // Results of successive drainStream calls are appended until at least n events are collected, so
  // more than n may be returned.
  until { out += (warm("drainStream", id) as List<*>).map { it as Map<*, *> }; out.size >= n }
  return out.map { it["type"] to it["data"] }
}

/**
 * Null until the module has written its trace file.
 */
fun Session.traceRows() = File(app.filesDir, "connection-recovery.json").takeIf { it.exists() }?.let { JSONArray(it.readText()) }

/** Points the LAN endpoint at the backend stand-in and lets resume start a probe that succeeds. */
fun Session.probeLan() {
  // commit writes synchronously, so the endpoint is stored before the resume below runs.
  app.getSharedPreferences("clai.connection.warmup", 0).edit().putString("endpoint", "${server.url()}/agent/health").commit()
  controller.pause().resume()
  until { proof()["ok"] == true }
}

/**
 * Loopback server writing reply to each connection (null: never answers), a byte each gapMs when
 * gapMs is set, and keeping it open.
 */
class RawServer(reply: String?, private val gapMs: Long = 0) : Closeable {
  /**
   * Port 0 takes any free port. The backlog of 128 lets many clients wait, such as the 64 held
   * calls in the rules test.
   */
  private val socket = ServerSocket(0, 128, InetAddress.getLoopbackAddress())
  /**
   * Accepted sockets are kept so that close can shut them; silent connections would otherwise stay
   * open.
   */
  private val open = mutableListOf<Socket>()
  val url = "http://127.0.0.1:${socket.localPort}"

  init {
    val bytes = reply?.toByteArray()
    thread(isDaemon = true) {
      while (true) {
        // accept throws once close has shut the server socket, which ends this loop.
        val client = try { socket.accept() } catch (_: Exception) { break }
        synchronized(open) { open += client }
        if (bytes != null) thread(isDaemon = true) {
          runCatching {
            client.getOutputStream().run {
              // With a gap, each byte is flushed on its own and followed by a sleep. For example,
              // a 40-byte reply with gapMs 100 takes about 4 s.
              if (gapMs == 0L) write(bytes) else bytes.forEach { write(it.toInt()); flush(); Thread.sleep(gapMs) }
              flush()
            }
          }
        }
      }
    }
  }

  override fun close() {
    socket.close()
    synchronized(open) { open.forEach(Socket::close) }
  }
}

fun sse(body: String) = RawServer("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\n$body")
