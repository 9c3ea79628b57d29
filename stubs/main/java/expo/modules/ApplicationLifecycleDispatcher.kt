// Stand-in for Expo's ApplicationLifecycleDispatcher. No Expo package here registers application
// lifecycle listeners, so there is nothing to dispatch.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
