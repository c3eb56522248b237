package kiosk.cafemenu.site

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

import site.cafemenu.kioskmode.CafeMenuKioskForegroundGuard

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen is registered on the activity before super.onCreate runs.
    SplashScreenManager.registerOnActivity(this)
    // Saved state is discarded on purpose; the activity always starts fresh.
    super.onCreate(null)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack(false) only moves the task when this activity is its root and returns
          // false otherwise.
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S and later.
      super.invokeDefaultOnBackPressed()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Losing focus schedules a return to the front, and regaining it cancels pending attempts.
    CafeMenuKioskForegroundGuard.onWindowFocusChanged(this, hasFocus)
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    // Leaving through Home or Recents schedules a return even if focus has not yet changed.
    CafeMenuKioskForegroundGuard.onUserLeaveHint(this)
  }

  override fun onResume() {
    super.onResume()
    // Resuming clears the system-settings suppression and reapplies the kiosk window state.
    CafeMenuKioskForegroundGuard.onResume(this)
  }
}
