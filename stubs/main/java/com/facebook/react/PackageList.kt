// Stand-in for the autolinked PackageList: the libraries' packages (NetInfo and WebRTC).
package com.facebook.react

import android.app.Application
import com.oney.WebRTCModule.WebRTCModulePackage
import com.reactnativecommunity.netinfo.NetInfoPackage

class PackageList(private val application: Application) {
  fun getPackages(): MutableList<BaseReactPackage> = mutableListOf(NetInfoPackage(), WebRTCModulePackage())
}
