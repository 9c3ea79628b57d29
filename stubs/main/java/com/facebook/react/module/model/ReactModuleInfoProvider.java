// Stand-in for React Native's ReactModuleInfoProvider.
package com.facebook.react.module.model;

import com.facebook.react.module.model.ReactModuleInfo;
import java.util.Map;

@FunctionalInterface
public interface ReactModuleInfoProvider {
  Map<String, ReactModuleInfo> getReactModuleInfos();
}
