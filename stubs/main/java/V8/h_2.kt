// Stand-in for Expo's ExpoReactHostFactory: the React host with the given packages and the app's
// Expo modules.
package V8

import android.content.Context
import app.share.ClaiAssetsModule
import com.facebook.react.x_2

object h_2 {
  fun b(context: Context, packages: List<com.facebook.react.a_2>): x_2 =
    x_2(context, packages, listOf(ClaiAssetsModule()))
}
