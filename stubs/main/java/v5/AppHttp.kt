// Stand-in for React Native's OkHttpClientProvider: the app's shared OkHttp client, made by the
// factory set with setClientFactory or else from newClientBuilder.
package v5

import okhttp3.OkHttpClient

object AppHttp {
  @Volatile private var factory: (() -> OkHttpClient)? = null
  @Volatile private var client: OkHttpClient? = null

  fun newClientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder().cookieJar(RetryInterceptor())

  fun setClientFactory(factory: () -> OkHttpClient) {
    this.factory = factory
  }

  @Synchronized fun shared(): OkHttpClient =
    client ?: (factory?.invoke() ?: newClientBuilder().build()).also { client = it }
}
