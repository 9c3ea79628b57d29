/*
 * Hosts the JavaScript component "main" through the delegate built in
 * createReactActivityDelegate, sets the theme before the superclass creates the activity, and
 * reports resume and pause to NetworkLifecycle.
 */
package com.pelretor.app

import android.os.Build
import android.content.Intent
import android.os.Bundle

import app.share.ShareReceiver

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  protected fun getMainComponentName(): String = "main"

  /**
   * Creates the activity delegate: a default delegate, given the main component name and the
   * fabric flag of the new architecture entry point, wrapped by [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
        this,
        true,
        object : DefaultReactActivityDelegate(
            this, getMainComponentName(), DefaultNewArchitectureEntryPoint.fabricEnabled) {})
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(ThemeIds.themeResourceId)
    super.onCreate(null)
    ShareReceiver.instance.handleIncomingShare(this, intent, false, savedInstanceState != null)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    ShareReceiver.instance.handleIncomingShare(this, intent, true, false)
  }

  override fun invokeDefaultOnBackPressed() {
    // Up to API 30, moveTaskToBack(false) succeeds only when this is the task's root activity; in
    // that case the task goes to the background and super.invokeDefaultOnBackPressed() is skipped.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }

  override fun onResume() {
    NetworkLifecycle.onForeground()
    super.onResume()
    NetworkLifecycle.onResume(this)
  }

  override fun onPause() {
    NetworkLifecycle.onBackground(this)
    super.onPause()
  }
}
