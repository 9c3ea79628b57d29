// Stand-in for React Native's ReactModuleInfoProvider.
package l5;

import com.facebook.react.module.model.ReactModuleInfo;
import java.util.Map;

@FunctionalInterface
public interface a_2 {
  Map<String, ReactModuleInfo> getReactModuleInfos();
}
