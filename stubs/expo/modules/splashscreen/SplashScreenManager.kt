// Stand-in for expo-splash-screen's SplashScreenManager: a renderer, so it draws nothing and only
// keeps the activity that it was registered on.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  var registeredActivity: WeakReference<Activity>? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredActivity = WeakReference(activity)
  }
}
