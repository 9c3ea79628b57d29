/*
 * Supplies the React host through getReactHost() and builds it only on first access. At startup
 * it initializes NetworkLifecycle, sets the release level, and then calls loadReactNative and
 * ApplicationLifecycleDispatcher.onApplicationCreate; configuration changes are passed on to
 * ApplicationLifecycleDispatcher.onConfigurationChanged.
 */
package com.pelretor.app

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.oney.WebRTCModule.WebRTCModulePackage

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

import java.util.Locale

import kotlin.Lazy

class MainApplication : Application(), ReactApplication {

  /**
   * Kotlin's default lazy is synchronized, so createReactHost runs at most once even if
   * getReactHost() is first called from several threads.
   */
  private val reactHostLazy: Lazy<ReactHost> = lazy {
    createReactHost(this)
  }

  override fun getReactHost(): ReactHost = reactHostLazy.value

  override fun onCreate() {
    super.onCreate()
    NetworkLifecycle.init(this)
    // Unknown release level names fall back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // Locale.ROOT keeps the uppercasing independent of the device locale.
        ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  companion object {
    private fun createReactHost(application: MainApplication): ReactHost {
      val applicationContext = application.applicationContext
      val packages = PackageList(application).getPackages()
      packages.add(AppPackage())

      // Replace the listed WebRTC package with the app's own.
      packages.removeAll { it is WebRTCModulePackage }
      packages.add(WebRTCPackage())
      return ExpoReactHostFactory.getDefaultReactHost(
        applicationContext,
        packages,
      )
    }
  }
}
