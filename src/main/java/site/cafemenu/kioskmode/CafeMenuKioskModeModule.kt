/*
 * Exposes an Expo module that reports the kiosk state (default home app, stored guard flag, screen
 * pinning) and opens the system home settings. It passes activity foreground and leave events to
 * CafeMenuKioskForegroundGuard, and tells it to hold back before any settings screen opens. The
 * CafeMenuKioskIntentReorderGuard object keeps an enabled flag in memory and in shared
 * preferences. While that flag is on and the task is not pinned, it posts a short burst of delayed
 * restarts of the host activity's own intent to bring it back to the front. A cooldown window
 * blocks those restarts, both when they are scheduled and when each one runs.
 */
package site.cafemenu.kioskmode

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

internal const val KIOSK_PREFS_NAME = "cafemenu_kiosk_mode"
internal const val FOREGROUND_GUARD_ENABLED_KEY = "kiosk_foreground_guard_enabled"
/**
 * Length of the suppression window; for example, settings opened at elapsed time 10,000 ms block
 * return attempts until 11,500 ms.
 */
internal const val RETURN_SEQUENCE_COOLDOWN_MS = 1_500L
/**
 * Each delay is measured from scheduling, not from the previous attempt, so attempts land about
 * 80, 250 and 600 ms after a sequence starts.
 */
internal val RETURN_ATTEMPT_DELAYS_MS = longArrayOf(80L, 250L, 600L)

class CafeMenuKioskModeModule : Module() {
  // Uses the React context, falls back to the current activity, and throws ReactContextLost when
  // neither exists.
  private val context: Context
    get() = appContext.reactContext ?: appContext.currentActivity ?: throw Exceptions.ReactContextLost()

  override fun definition() =
    ModuleDefinition {
      Name("CafeMenuKioskMode")

      OnCreate {
        // The persisted flag is loaded before onResume so a guard enabled in an earlier run is
        // active again right away.
        CafeMenuKioskForegroundGuard.loadEnabledFromPrefs(context.applicationContext)
        appContext.currentActivity?.let(CafeMenuKioskForegroundGuard::onResume)
      }

      OnActivityEntersForeground {
        appContext.currentActivity?.let(CafeMenuKioskForegroundGuard::onResume)
      }

      OnUserLeavesActivity {
        appContext.currentActivity?.let(CafeMenuKioskForegroundGuard::onUserLeaveHint)
      }

      OnDestroy {
        CafeMenuKioskForegroundGuard.destroy()
      }

      AsyncFunction("getKioskStatus") {
        getKioskStatus()
      }

      AsyncFunction("openHomeSettings") {
        openSystemSettings(Intent(Settings.ACTION_HOME_SETTINGS))
        getKioskStatus()
      }

      AsyncFunction("setKioskForegroundGuardEnabled") { enabled: Boolean ->
        CafeMenuKioskForegroundGuard.setEnabled(context, appContext.currentActivity, enabled)
        getKioskStatus()
      }

      // The guard is disabled before settings open so it cannot pull the app back over the home
      // settings screen.
      AsyncFunction("exitKioskMode") {
        CafeMenuKioskForegroundGuard.setEnabled(context, appContext.currentActivity, false)
        openSystemSettings(Intent(Settings.ACTION_HOME_SETTINGS))
        getKioskStatus()
      }
    }

  // isSupported is always true; the other three values are read fresh on every call.
  private fun getKioskStatus(): Map<String, Boolean> =
    mapOf(
      "isDefaultHomeApp" to isDefaultHomeApp(),
      "isForegroundGuardEnabled" to readGuardEnabled(context),
      "isScreenPinned" to isInLockTaskMode(context),
      "isSupported" to true,
    )

  private fun isDefaultHomeApp(): Boolean {
    val intent =
      Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
    // When nothing resolves, the null package never equals ours, so the result is false.
    val homePackageName =
      context.packageManager
        .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        ?.activityInfo
        ?.packageName

    return homePackageName == context.packageName
  }

  private fun openSystemSettings(intent: Intent) {
    // The cooldown is set before the settings activity starts so attempts already queued, and any
    // that lifecycle callbacks trigger, are skipped.
    CafeMenuKioskForegroundGuard.suppressForSystemSettings()
    val activity = appContext.currentActivity
    // NEW_TASK lets the fallback start from a non-activity context.
    val systemSettingsIntent = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (activity != null) {
      activity.startActivity(systemSettingsIntent)
    } else {
      context.startActivity(systemSettingsIntent)
    }
  }
}

internal fun isInLockTaskMode(context: Context): Boolean {
  val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  // Any lock-task state other than NONE counts as pinned, whether it is pinned or fully locked.
  return activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
}

/**
 * Returns false when the key has never been written.
 */
internal fun readGuardEnabled(context: Context): Boolean =
  context.getSharedPreferences(KIOSK_PREFS_NAME, Context.MODE_PRIVATE)
    .getBoolean(FOREGROUND_GUARD_ENABLED_KEY, false)

internal fun isActivityValid(activity: Activity): Boolean =
  !activity.isFinishing && !activity.isDestroyed

object CafeMenuKioskIntentReorderGuard {
  private val mainHandler = Handler(Looper.getMainLooper())
  private val returnAttemptRunnables = mutableListOf<Runnable>()
  private var isEnabled = false
  private var lastReturnSequenceAt = 0L
  private var suppressReturnUntil = 0L

  fun setEnabled(
    context: Context,
    activity: Activity?,
    enabled: Boolean,
  ) {
    isEnabled = enabled
    // apply() writes asynchronously, while the in-memory flag above takes effect at once.
    context.applicationContext
      .getSharedPreferences(KIOSK_PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(FOREGROUND_GUARD_ENABLED_KEY, enabled)
      .apply()

    // Enabling starts a return sequence immediately; disabling only drops queued runnables.
    if (enabled) {
      onResume(activity)
    } else {
      cancelPendingReturnAttempts()
    }
  }

  fun loadEnabledFromPrefs(context: Context) {
    isEnabled =
      context.applicationContext
        .getSharedPreferences(KIOSK_PREFS_NAME, Context.MODE_PRIVATE)
        .getBoolean(FOREGROUND_GUARD_ENABLED_KEY, false)
  }

  fun suppressForSystemSettings() {
    suppressReturnUntil = SystemClock.elapsedRealtime() + RETURN_SEQUENCE_COOLDOWN_MS
  }

  @JvmStatic
  fun onResume(activity: Activity?) {
    if (!isEnabled || activity == null || !isActivityValid(activity)) {
      return
    }

    // While pinned, any pending attempts are cancelled and none are scheduled.
    if (isInLockTaskMode(activity.applicationContext)) {
      cancelPendingReturnAttempts()
      return
    }

    scheduleReturnAttempts(activity)
  }

  @JvmStatic
  fun onUserLeaveHint(activity: Activity?) {
    if (!isEnabled ||
      activity == null ||
      !isActivityValid(activity) ||
      isInLockTaskMode(activity.applicationContext)
    ) {
      return
    }

    scheduleReturnAttempts(activity, immediate = true)
  }

  fun destroy() {
    cancelPendingReturnAttempts()
  }

  private fun scheduleReturnAttempts(
    activity: Activity,
    immediate: Boolean = false,
  ) {
    if (!isEnabled ||
      !isActivityValid(activity) ||
      isInLockTaskMode(activity.applicationContext) ||
      SystemClock.elapsedRealtime() < suppressReturnUntil
    ) {
      return
    }

    // Clearing earlier runnables keeps at most one sequence of three attempts queued.
    cancelPendingReturnAttempts()
    lastReturnSequenceAt = SystemClock.elapsedRealtime()

    if (immediate) {
      returnToCafeMenu(activity)
    }

    RETURN_ATTEMPT_DELAYS_MS.forEach { delay ->
      val runnable =
        Runnable {
          // Conditions are checked again when each runnable fires, because the flag, pinning or
          // suppression window may change during the delay.
          if (isEnabled &&
            isActivityValid(activity) &&
            !isInLockTaskMode(activity.applicationContext) &&
            SystemClock.elapsedRealtime() >= suppressReturnUntil
          ) {
            returnToCafeMenu(activity)
          }
        }
      // The list and the posted runnables change together under one lock so cancellation removes
      // everything that was posted.
      synchronized(returnAttemptRunnables) {
        returnAttemptRunnables.add(runnable)
        mainHandler.postDelayed(runnable, delay)
      }
    }
  }

  private fun returnToCafeMenu(activity: Activity) {
    if (!isActivityValid(activity) || !isEnabled) {
      return
    }

    // Reuses the activity's own launch intent. The added flags stay on it, and adding them again
    // changes nothing.
    val targetIntent = activity.intent ?: return
    targetIntent.addFlags(
      Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
        Intent.FLAG_ACTIVITY_SINGLE_TOP,
    )

    try {
      activity.startActivity(targetIntent)
    } catch (_: ActivityNotFoundException) {
      // The host intent should always resolve; ignore edge cases instead of crashing kiosk mode.
    }
  }

  private fun cancelPendingReturnAttempts() {
    synchronized(returnAttemptRunnables) {
      // Each runnable is removed from the main handler before the list is emptied, so later
      // cancels do not touch stale entries.
      returnAttemptRunnables.forEach(mainHandler::removeCallbacks)
      returnAttemptRunnables.clear()
    }
  }
}
