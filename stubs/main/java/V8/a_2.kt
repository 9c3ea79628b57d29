// Stand-in for Expo's ApplicationLifecycleDispatcher. No Expo package here registers application
// lifecycle listeners, so there is nothing to dispatch.
package V8

import android.app.Application
import android.content.res.Configuration

object a_2 {
  fun b(application: Application) {}

  fun c(application: Application, newConfig: Configuration) {}
}
