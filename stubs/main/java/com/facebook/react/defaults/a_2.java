// Stand-in for React Native's DefaultNewArchitectureEntryPoint: a.e(level) loads the new architecture
// at a release level, a() tells whether Fabric is enabled.
package com.facebook.react.defaults;

import U4.d_2;

public final class a_2 {
  public static final a_2 a = new a_2();
  private static volatile d_2 releaseLevel;
  private static volatile boolean fabricEnabled;

  public void e(d_2 level) {
    releaseLevel = level;
    fabricEnabled = true;
  }

  public static boolean a() {
    return fabricEnabled;
  }
}
