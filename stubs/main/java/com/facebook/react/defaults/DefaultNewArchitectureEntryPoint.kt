// Stand-in for React Native's DefaultNewArchitectureEntryPoint: setting the release level loads the
// new architecture at that level, fabricEnabled tells whether Fabric is enabled.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @Volatile var releaseLevel: ReleaseLevel? = null
    set(level) {
      field = level
      fabricEnabled = true
    }

  @Volatile var fabricEnabled: Boolean = false
    private set
}
