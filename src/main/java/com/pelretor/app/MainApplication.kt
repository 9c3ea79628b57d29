/*
 * Supplies the React host through b() and builds it only on first access. At startup it
 * initializes NetworkLifecycle, sets the release level, and then calls K_2.a and V8.a_2.b;
 * configuration changes are passed on to V8.a_2.c.
 */
package com.pelretor.app

import U4.d_2

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.K_2
import com.facebook.react.h_2
import com.facebook.react.u_2
import com.facebook.react.x_2
import com.oney.WebRTCModule.Y0_2

import java.util.Locale

import kotlin.Lazy

class MainApplication : Application(), u_2 {

  /**
   * Kotlin's default lazy is synchronized, so createReactHost runs at most once even if b() is
   * first called from several threads.
   */
  private val reactHostLazy: Lazy<x_2> = lazy {
    createReactHost(this)
  }

  override fun b(): x_2 = reactHostLazy.value

  override fun onCreate() {
    super.onCreate()
    NetworkLifecycle.init(this)
    // Unknown release level names fall back to STABLE.
    com.facebook.react.defaults.a_2.a.e(
      try {
        // Locale.ROOT keeps the uppercasing independent of the device locale.
        d_2.valueOf("stable".uppercase(Locale.ROOT))
      } catch (e: IllegalArgumentException) {
        d_2.STABLE
      }
    )
    K_2.a(this)
    V8.a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    V8.a_2.c(this, newConfig)
  }

  companion object {
    private fun createReactHost(application: MainApplication): x_2 {
      val applicationContext = application.applicationContext
      val packages = h_2(application).a()
      packages.add(AppPackage())

      // Replace the listed WebRTC package with the app's own.
      packages.removeAll { it is Y0_2 }
      packages.add(WebRTCPackage())
      return V8.h_2.b(
        applicationContext,
        packages,
      )
    }
  }
}
