/*
 * Hosts the JavaScript component "main" through the delegate built in k0, sets the theme before
 * the superclass creates the activity, and reports resume and pause to NetworkLifecycle.
 */
package com.pelretor.app

import android.os.Build
import android.content.Intent
import android.os.Bundle

import app.share.ShareReceiver

import com.facebook.react.defaults.a_2
import com.facebook.react.defaults.b_2
import com.facebook.react.o_2
import com.facebook.react.s_2

class MainActivity : o_2() {

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  protected fun getMainComponentName(): String = "main"

  /**
   * Creates the activity delegate: a default delegate, given the main component name and the
   * fabric flag of the new architecture entry point, wrapped by [V8.o_2].
   */
  override fun k0(): s_2 {
    V8.o_2.q
    return V8.o_2(
        this,
        true,
        object : b_2(this, getMainComponentName(), a_2.a()) {})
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

  override fun a() {
    // Up to API 30, moveTaskToBack(false) succeeds only when this is the task's root activity; in
    // that case the task goes to the background and super.a() is skipped.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.a()
      }
    } else {
      super.a()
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
