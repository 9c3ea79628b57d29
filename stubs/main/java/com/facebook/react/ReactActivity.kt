// Stand-in for React Native's ReactActivity: the activity base whose delegate starts the React host.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

abstract class ReactActivity : Activity() {
  private var delegate: ReactActivityDelegate? = null

  /** Makes the activity delegate. */
  abstract fun createReactActivityDelegate(): ReactActivityDelegate

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate = createReactActivityDelegate().also { it.onCreate(savedInstanceState) }
  }

  override fun onResume() {
    super.onResume()
    delegate?.onResume()
  }

  override fun onPause() {
    super.onPause()
    delegate?.onPause()
  }

  override fun onDestroy() {
    super.onDestroy()
    delegate?.onDestroy()
  }

  /** No JavaScript handles back presses here, so they reach the default action. */
  @Deprecated("Deprecated in Java")
  override fun onBackPressed() = invokeDefaultOnBackPressed()

  /** The default back action: the platform's, which finishes the activity. */
  @Suppress("DEPRECATION")
  open fun invokeDefaultOnBackPressed() = super.onBackPressed()
}
