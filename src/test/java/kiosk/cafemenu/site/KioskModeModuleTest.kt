package kiosk.cafemenu.site

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class KioskModeModuleTest : KioskTest() {
  @Test
  fun getKioskStatusReportsTheRealState() {
    val activity = launch().get()

    val status = activity.call("getKioskStatus")

    // The whole map is compared, so an added or renamed key fails here; with no saved flag the
    // guard starts off and the screen unpinned.
    val expected = mapOf("isDefaultHomeApp" to true, "isForegroundGuardEnabled" to false, "isScreenPinned" to false, "isSupported" to true)
    assertEquals(expected, status)
  }

  @Test
  fun setKioskForegroundGuardEnabledSavesTheFlagAndAppliesOrUndoesTheKioskState() {
    val activity = launch().get()

    val on = activity.call("setKioskForegroundGuardEnabled", true)
    assertEquals(true, on["isForegroundGuardEnabled"])
    assertEquals(true, on["isScreenPinned"])
    assertKioskWindowState(activity, true)

    val off = activity.call("setKioskForegroundGuardEnabled", false)
    assertEquals(false, off["isForegroundGuardEnabled"])
    assertEquals(false, off["isScreenPinned"])
    assertKioskWindowState(activity, false)
  }

  @Test
  fun openHomeSettingsOpensThemWithoutThePullBack() {
    val activity = launch().get()
    activity.enableGuard()

    // Losing focus after this call would otherwise start returns; 3,000 ms with only the settings
    // intent started shows the call holds them back.
    activity.call("openHomeSettings")
    activity.onWindowFocusChanged(false)
    idle(3_000)

    assertEquals(listOf(Settings.ACTION_HOME_SETTINGS), started().map { it.action })
  }

  @Test
  fun exitKioskModeTurnsTheGuardOffAndOpensHomeSettings() {
    val activity = launch().get()
    activity.enableGuard()

    val status = activity.call("exitKioskMode")

    assertEquals(false, status["isForegroundGuardEnabled"])
    assertEquals(false, status["isScreenPinned"])
    assertKioskWindowState(activity, false)
    assertEquals(listOf(Settings.ACTION_HOME_SETTINGS), started().map { it.action })
  }

  @Test
  fun theSavedGuardStateComesBackOnANewLaunch() {
    // commit writes synchronously, so the flag is on disk before launch reads it; the file and key
    // must match the ones the module reads.
    app.getSharedPreferences("cafemenu_kiosk_mode", Context.MODE_PRIVATE).edit()
      .putBoolean("kiosk_foreground_guard_enabled", true).commit()

    val activity = launch().get()

    assertEquals(true, activity.call("getKioskStatus")["isScreenPinned"])
    assertKioskWindowState(activity, true)
  }

  @Test
  fun theModuleLifecycleReachesTheGuard() {
    val activity = launch().get()
    activity.enableGuard()

    // Clearing the flag first means the check below passes only if the foreground event put it
    // back.
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    activity.host().onActivityEntersForeground()
    assertKioskWindowState(activity, true)

    activity.host().onUserLeavesActivity()
    // 600 ms covers one whole return sequence, which starts three launcher intents.
    idle(600)
    assertEquals(3, returns())

    // Once the cooldown has passed, a focus loss schedules a return, so the 0 below shows
    // onDestroy dropped it.
    idle(1_500)
    activity.onWindowFocusChanged(false)
    activity.host().onDestroy()
    idle(3_000)
    assertEquals(0, returns())
  }

  @Test
  fun isDefaultHomeAppIsFalseWhenAnotherAppIsTheDefaultHome() {
    val home = ComponentName("com.example.launcher", "com.example.launcher.Home")
    val filter = IntentFilter(Intent.ACTION_MAIN).apply {
      addCategory(Intent.CATEGORY_HOME)
      addCategory(Intent.CATEGORY_DEFAULT)
    }
    // A second activity answering HOME with DEFAULT makes the app no longer the default home.
    shadowOf(app.packageManager).apply {
      addActivityIfNotPresent(home)
      addIntentFilterForActivity(home, filter)
    }

    val activity = launch().get()

    assertEquals(false, activity.call("getKioskStatus")["isDefaultHomeApp"])
  }
}
