// Stand-in for React Native's OkHttpClientProvider: the app's shared OkHttp client, made by the
// factory set with setOkHttpClientFactory or else from createClientBuilder.
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

object OkHttpClientProvider {
  @Volatile private var factory: (() -> OkHttpClient)? = null
  @Volatile private var client: OkHttpClient? = null

  fun createClientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder().cookieJar(ReactCookieJarContainer())

  fun setOkHttpClientFactory(factory: () -> OkHttpClient) {
    this.factory = factory
  }

  @Synchronized fun getOkHttpClient(): OkHttpClient =
    client ?: (factory?.invoke() ?: createClientBuilder().build()).also { client = it }
}
