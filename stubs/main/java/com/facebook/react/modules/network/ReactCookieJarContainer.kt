// Stand-in for React Native's cookie jar (ReactCookieJarContainer): keeps cookies in memory and
// sends the unexpired ones that match a request's URL.
package com.facebook.react.modules.network

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class ReactCookieJarContainer : CookieJar {
  private val cookies = ArrayList<Cookie>()

  @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    for (cookie in cookies) {
      this.cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
      this.cookies += cookie
    }
  }

  @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> {
    val now = System.currentTimeMillis()
    cookies.removeAll { it.expiresAt < now }
    return cookies.filter { it.matches(url) }
  }
}
