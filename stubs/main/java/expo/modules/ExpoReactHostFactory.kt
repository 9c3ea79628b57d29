// Stand-in for Expo's ExpoReactHostFactory: the React host with the given packages and the app's
// Expo modules.
package expo.modules

import android.content.Context
import app.share.ClaiAssetsModule
import com.facebook.react.ReactHost

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<com.facebook.react.BaseReactPackage>): ReactHost =
    ReactHost(context, packages, listOf(ClaiAssetsModule()))
}
