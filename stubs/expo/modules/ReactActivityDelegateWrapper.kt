// Stand-in for Expo's ReactActivityDelegateWrapper: forwards to the wrapped delegate and drives the
// stand-in module host, AppContext. No React instance runs here, so the architecture flag is unused.
package expo.modules

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
  private val activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  private var isHostRequested = false

  /** The module host, up once the activity's first resume has finished, as a React instance is. */
  var appContext: AppContext? = null
    private set

  override fun onResume() {
    delegate.onResume()
    if (isHostRequested) {
      appContext?.onActivityEntersForeground()
      return
    }
    isHostRequested = true
    Handler(Looper.getMainLooper()).post {
      appContext = AppContext(activity.applicationContext, activity)
    }
  }

  override fun onUserLeaveHint() {
    delegate.onUserLeaveHint()
    appContext?.onUserLeavesActivity()
  }

  override fun onDestroy() {
    delegate.onDestroy()
    appContext?.onDestroy()
  }
}
