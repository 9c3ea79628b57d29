// Stand-in for React Native's TurboReactPackage, a BaseReactPackage.
package com.facebook.react

abstract class Y_2 : a_2()
