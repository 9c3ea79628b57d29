/*
 * Gives MainActivity the resource id of the app theme that aapt compiles into R.
 */
package com.pelretor.app

internal object ThemeIds {
  val themeResourceId: Int = R.style.AppTheme
}
