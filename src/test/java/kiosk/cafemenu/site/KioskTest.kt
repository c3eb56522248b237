package kiosk.cafemenu.site

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.WindowInsets
import android.view.WindowManager
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import site.cafemenu.kioskmode.CafeMenuKioskForegroundGuard
import java.time.Duration

/** Launches MainActivity as Android does, and calls CafeMenuKioskMode through the Expo host as JS does. */
@RunWith(RobolectricTestRunner::class)
abstract class KioskTest {
  protected val app: Application = RuntimeEnvironment.getApplication()

  @Before
  fun startGuardAsANewProcessDoes() {
    // The guard is one object for the whole process, so each test ends the state of the one before.
    CafeMenuKioskForegroundGuard.destroy()
    CafeMenuKioskForegroundGuard.setEnabled(app, null, false)
    ReflectionHelpers.setStaticField(CafeMenuKioskForegroundGuard::class.java, "lastReturnSequenceFinishedAt", 0L)
  }

  protected fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

  protected fun MainActivity.call(function: String, vararg args: Any?): Map<*, *> =
    host().callAsyncFunction("CafeMenuKioskMode", function, *args) as Map<*, *>

  protected fun MainActivity.host() = (reactActivityDelegate as ReactActivityDelegateWrapper).appContext!!

  /** Turns the guard on, then waits out the cooldown that a new process starts with. */
  protected fun MainActivity.enableGuard() {
    call("setKioskForegroundGuardEnabled", true)
    idle(1_500)
  }

  protected fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  protected fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

  /** The number of times the guard started the launch intent since the last look. */
  protected fun returns(): Int = started().count { it.hasCategory(Intent.CATEGORY_LAUNCHER) }

  protected fun assertKioskWindowState(activity: MainActivity, on: Boolean) {
    val keepScreenOn = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    assertEquals(on, keepScreenOn != 0)
    val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
    assertEquals(on, activity.window.insetsController!!.requestedVisibleTypes and bars == 0)
  }
}
