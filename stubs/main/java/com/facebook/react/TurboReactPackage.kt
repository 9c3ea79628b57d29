// Stand-in for React Native's TurboReactPackage, a BaseReactPackage.
package com.facebook.react

abstract class TurboReactPackage : BaseReactPackage()
