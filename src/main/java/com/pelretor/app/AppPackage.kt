/*
 * Registers the app's own native module. getModule builds a ClaiNetworkWarmupModule only for the
 * exact name "ClaiNetworkWarmup", the same name the info provider advertises and the module's
 * getName returns.
 */
package com.pelretor.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AppPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == "ClaiNetworkWarmup") ClaiNetworkWarmupModule(reactContext) else null

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
        mapOf(
            "ClaiNetworkWarmup" to ReactModuleInfo(
                "ClaiNetworkWarmup",
                ClaiNetworkWarmupModule::class.java.name,
                false,
                false,
                false,
                false,
            )
        )
    }
}
