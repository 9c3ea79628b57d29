// Stand-in for React Native's ReactActivity: the activity base whose delegate starts the React host.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

abstract class o_2 : Activity() {
  private var delegate: s_2? = null

  /** Makes the activity delegate. */
  abstract fun k0(): s_2

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate = k0().also { it.onCreate(savedInstanceState) }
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
  override fun onBackPressed() = a()

  /** The default back action: the platform's, which finishes the activity. */
  @Suppress("DEPRECATION")
  open fun a() = super.onBackPressed()
}
