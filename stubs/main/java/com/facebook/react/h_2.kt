// Stand-in for the autolinked PackageList: the libraries' packages (NetInfo and WebRTC).
package com.facebook.react

import android.app.Application
import com.oney.WebRTCModule.Y0_2
import com.reactnativecommunity.netinfo.NetInfoPackage

class h_2(private val application: Application) {
  fun a(): MutableList<a_2> = mutableListOf(NetInfoPackage(), Y0_2())
}
