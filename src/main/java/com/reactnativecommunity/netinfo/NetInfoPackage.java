/*
 * Registers the single RNCNetInfo native module. getModule builds a NetInfoModule only for that
 * exact name and returns null for any other name, and the provider lambda describes the same one
 * module, so the two lookups agree.
 */
package com.reactnativecommunity.netinfo;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class NetInfoPackage extends TurboReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals("RNCNetInfo")) {
      return new NetInfoModule(reactContext);
    }
    return null;
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      // The module is marked as a turbo module, and its name also serves as the class name in the
      // info entry.
      boolean isTurboModule = true;
      moduleInfos.put(
        "RNCNetInfo",
        new ReactModuleInfo(
          "RNCNetInfo",
          "RNCNetInfo",
          false,
          false,
          true,
          false,
          isTurboModule));
      return moduleInfos;
    };
  }
}
