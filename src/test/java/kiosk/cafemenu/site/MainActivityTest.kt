/*
 * Checks MainActivity itself: what its creation registers, discards and wraps, how back behaves on
 * either side of Android S, and how focus loss, leaving, resume and settings suppression drive the
 * guard's returns. Timings are traced with the paused main looper, and returns() counts only the
 * launcher intents started since the previous look.
 */
package kiosk.cafemenu.site

import android.app.Application.ActivityLifecycleCallbacks
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import site.cafemenu.kioskmode.CafeMenuKioskForegroundGuard
import java.lang.reflect.Proxy

class MainActivityTest : KioskTest() {
  @Test
  fun launchRegistersTheSplashDiscardsSavedStateAndWrapsTheMainDelegate() {
    val createdWith = mutableListOf<Bundle?>()
    // The proxy records the Bundle handed to onActivityCreated and answers every callback with
    // null, as they all return void.
    val callbacks = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ActivityLifecycleCallbacks::class.java)) { _, method, args ->
      if (method.name == "onActivityCreated") createdWith += args[1] as Bundle?
      null
    }
    app.registerActivityLifecycleCallbacks(callbacks as ActivityLifecycleCallbacks)

    val activity = Robolectric.buildActivity(MainActivity::class.java).create(Bundle().apply { putInt("kept", 1) }).get()

    assertSame(activity, SplashScreenManager.registeredActivity?.get())
    // The activity was created with a non-empty Bundle, yet the callback saw null, so the saved
    // state never reaches super.onCreate.
    assertEquals(listOf<Bundle?>(null), createdWith)
    val delegate = activity.reactActivityDelegate
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
  }

  @Test
  fun backRunsTheDefaultOnSAndLaterAndMovesARootTaskToBackOnREarlier() {
    val current = launch().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)

    val sdk = Build.VERSION.SDK_INT
    // Rewrites SDK_INT to R for this launch only; the finally block restores it so later tests see
    // the runner's real level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val older = launch().get()
      older.onBackPressed()
      assertFalse(older.isFinishing)
      assertTrue(shadowOf(older).isTaskMovedToBack)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun focusLostBringsTheAppBackAndFocusRegainedCancelsAndReappliesTheKioskState() {
    val activity = launch().get()
    activity.enableGuard()

    activity.onWindowFocusChanged(false)
    // Focus loss at t=0: nothing by 79 ms, the first return at 80 ms, the second at 250 ms
    // (80+169+1), and the third by 600 ms.
    idle(79)
    assertEquals(0, returns())
    idle(1)
    val launchIntent = started().single()
    assertTrue(launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER))
    // The return targets the app's own package with a launcher intent.
    assertEquals(activity.packageName, launchIntent.`package`)
    idle(169)
    assertEquals(0, returns())
    idle(1)
    assertEquals(1, returns())
    idle(350)
    assertEquals(1, returns())

    // Waits out the cooldown so the next loss would schedule a return again.
    idle(1_500)
    activity.onWindowFocusChanged(false)
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Focus comes back before the 80 ms delay, so the pending return is cancelled and the cleared
    // flag is reapplied.
    activity.onWindowFocusChanged(true)
    idle(3_000)
    assertEquals(0, returns())
    assertKioskWindowState(activity, true)
  }

  @Test
  fun homeOrRecentsBringsTheAppBack() {
    val controller = launch()
    controller.get().enableGuard()

    // userLeaving reaches the module through onUserLeaveHint, the wrapper and
    // OnUserLeavesActivity.
    controller.userLeaving()
    idle(600)
    assertEquals(3, returns())
  }

  @Test
  fun resumeClearsTheSettingsSuppressionAndReappliesTheKioskState() {
    val controller = launch()
    val activity = controller.get()
    activity.enableGuard()
    // While suppressed for settings, a focus loss starts no return, even after 600 ms.
    CafeMenuKioskForegroundGuard.suppressForSystemSettings()
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    activity.onWindowFocusChanged(false)
    idle(600)
    assertEquals(0, returns())

    // pause then resume clears the suppression and restores the window flags, so the next loss
    // gives the full three returns.
    controller.pause().resume()
    assertKioskWindowState(activity, true)
    activity.onWindowFocusChanged(false)
    idle(600)
    assertEquals(3, returns())
  }

  @Test
  fun theGuardReturnsOnlyWhileOnWithOneSequenceAtATimeAfterACooldown() {
    val activity = launch().get()
    // Waiting past the cooldown first means the 0 below comes only from the guard being off.
    idle(1_500)
    activity.onWindowFocusChanged(false)
    idle(3_000)
    assertEquals(0, returns())

    activity.enableGuard()
    // Two losses in a row still make one sequence: three returns, not six.
    activity.onWindowFocusChanged(false)
    activity.onWindowFocusChanged(false)
    idle(600)
    assertEquals(3, returns())

    // A loss right after a sequence waits for the cooldown: its return comes at 1,580 ms, not at
    // 80 ms.
    activity.onWindowFocusChanged(false)
    idle(1_579)
    assertEquals(0, returns())
    idle(1)
    assertEquals(1, returns())
  }
}
