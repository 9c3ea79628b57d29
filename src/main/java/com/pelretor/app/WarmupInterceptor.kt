/*
 * Learns both probe endpoints from live requests. An HTTPS call under /api/v1/mobile/ stores that
 * host's /health URL as cloudEndpoint, and a successful plain-HTTP /agent/health call to a private
 * IPv4 host stores that URL as endpoint. NetworkLifecycle reads both keys when probing.
 */
package com.pelretor.app

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

internal class WarmupInterceptor(private val context: Context) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val cloud = chain.request().url
    if (cloud.scheme == "https" && cloud.encodedPath.contains("/api/v1/mobile/")) {
      val endpoint = cloud.newBuilder()
        .encodedPath("/health")
        .query(null)
        .build()
        .toString()
      val prefs = context.getSharedPreferences("clai.connection.warmup", Context.MODE_PRIVATE)
      if (prefs.getString("cloudEndpoint", null) != endpoint) {
        prefs.edit().putString("cloudEndpoint", endpoint).apply()
      }
    }

    val response = chain.proceed(chain.request())
    val requestUrl = chain.request().url
    if (
      response.isSuccessful &&
      requestUrl.scheme == "http" &&
      requestUrl.encodedPath == "/agent/health" &&
      NetworkLifecycle.isPrivateAddress(requestUrl.host)
    ) {
      // The endpoint is stored only after a successful response, with its query removed, and only
      // when it differs from the saved value.
      val endpoint = requestUrl.newBuilder().query(null).build().toString()
      val prefs = context.getSharedPreferences("clai.connection.warmup", Context.MODE_PRIVATE)
      if (prefs.getString("endpoint", null) != endpoint) {
        prefs.edit().putString("endpoint", endpoint).apply()
      }
    }
    return response
  }
}
