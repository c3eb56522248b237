/*
 * Keeps the app's activity in front and immersive while a stored kiosk flag is on. MainActivity
 * forwards its focus, leave-hint and resume callbacks here. Losing focus or leaving starts a burst
 * of delayed return attempts that move the task to front and relaunch the launch intent. Regaining
 * focus or resuming cancels the burst and reapplies hidden system bars and keep-screen-on. All
 * guard state is touched only inside runOnMain blocks or main-handler runnables, so it needs no
 * locking; suppressForSystemSettings pauses returns until the next onResume.
 */
package site.cafemenu.kioskmode

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import java.lang.ref.WeakReference

/**
 * Process-wide singleton holding only a weak activity reference, so a destroyed activity can still
 * be garbage collected.
 */
object CafeMenuKioskForegroundGuard {

    private val mainHandler = Handler(Looper.getMainLooper())

    private var isGuardEnabled = false

    private var isSystemSettingsSuppressed = false

    /**
     * Prevents overlapping bursts; set when a burst is scheduled and cleared when it finishes or
     * is cancelled.
     */
    private var isReturnSequenceRunning = false

    /**
     * Uptime in milliseconds when the last burst ended, used to delay the next one.
     */
    private var lastReturnSequenceFinishedAt = 0L

    /**
     * Posted runnables that have not run yet; each removes itself when it runs, so an empty list
     * after an attempt means the burst is done.
     */
    private val pendingReturnAttempts = mutableListOf<Runnable>()

    private var lastActivity: WeakReference<Activity>? = null

    @JvmStatic
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        runOnMain {
            rememberActivity(activity)
            if (hasFocus) {
                // Focus is back, so leftover attempts are dropped; cooldown=true stamps the end
                // time, so a quick second focus loss waits out the cooldown.
                cancelPendingReturnAttempts(cooldown = true)
                applyKioskWindowState(activity)
            } else {
                scheduleReturnToFront(activity)
            }
        }
    }

    @JvmStatic
    fun onUserLeaveHint(activity: Activity) {
        runOnMain {
            rememberActivity(activity)
            scheduleReturnToFront(activity)
        }
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        runOnMain {
            rememberActivity(activity)
            // Coming back to the activity ends any suppression set before opening system settings.
            isSystemSettingsSuppressed = false
            cancelPendingReturnAttempts(cooldown = true)
            applyKioskWindowState(activity)
        }
    }

    /**
     * Reloads the persisted flag; applyKioskWindowState returns early by itself when the guard is
     * off, but pinning must be gated here.
     */
    fun loadEnabledFromPrefs(context: Context) {
        runOnMain {
            isGuardEnabled = readGuardEnabled(context)
            lastActivity?.get()?.let { activity ->
                applyKioskWindowState(activity)
                if (isGuardEnabled) {
                    startScreenPinning(activity)
                }
            }
        }
    }

    fun setEnabled(context: Context, activity: Activity?, enabled: Boolean) {
        // apply() writes the preference asynchronously, while the in-memory flag changes in the
        // main-thread block below.
        context.getSharedPreferences(KIOSK_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(FOREGROUND_GUARD_ENABLED_KEY, enabled)
            .apply()

        runOnMain {
            isGuardEnabled = enabled
            activity?.let(::rememberActivity)
            // A null activity falls back to the last remembered one; if both are missing only the
            // flag changes.
            val target = activity ?: lastActivity?.get()
            if (!enabled) {
                // No cooldown stamp on disable, so re-enabling can return to front without
                // waiting.
                cancelPendingReturnAttempts(cooldown = false)
                target?.let {
                    stopScreenPinning(it)
                    clearKioskWindowState(it)
                }
                return@runOnMain
            }
            target?.let {
                applyKioskWindowState(it)
                startScreenPinning(it)
            }
        }
    }

    fun suppressForSystemSettings() {
        runOnMain {
            isSystemSettingsSuppressed = true
            cancelPendingReturnAttempts(cooldown = false)
        }
    }

    fun destroy() {
        runOnMain {
            cancelPendingReturnAttempts(cooldown = false)
            lastActivity?.clear()
            lastActivity = null
        }
    }

    private fun scheduleReturnToFront(activity: Activity) {
        // Only one burst runs at a time; further focus losses or leave hints during a burst are
        // ignored.
        if (!shouldAttemptReturn(activity) || isReturnSequenceRunning) {
            return
        }

        // Delay a new sequence until 1500 ms have passed since the previous one finished.
        val elapsed = SystemClock.uptimeMillis() - lastReturnSequenceFinishedAt
        // With a 1500 ms cooldown and 400 ms elapsed, every attempt is shifted by 1100 ms; after
        // 2000 ms elapsed the shift is clamped to 0.
        val cooldownDelay = (RETURN_SEQUENCE_COOLDOWN_MS - elapsed).coerceAtLeast(0L)
        isReturnSequenceRunning = true

        for (delay in RETURN_ATTEMPT_DELAYS_MS) {
            val runnable = object : Runnable {
                override fun run() {
                    pendingReturnAttempts.remove(this)
                    // Prefers the most recently remembered activity, because a newer instance may
                    // have replaced the one captured when scheduling.
                    val target = lastActivity?.get() ?: activity
                    // Focus regained, guard disabled or suppression set cancels the rest of the
                    // burst instead of only skipping this attempt.
                    if (!shouldAttemptReturn(target)) {
                        cancelPendingReturnAttempts(cooldown = true)
                        return
                    }
                    bringAppToFront(target)
                    // The last attempt to run closes the sequence and starts the cooldown clock.
                    if (pendingReturnAttempts.isEmpty()) {
                        finishReturnSequence()
                    }
                }
            }
            pendingReturnAttempts += runnable
            mainHandler.postDelayed(runnable, delay + cooldownDelay)
        }
    }

    private fun shouldAttemptReturn(activity: Activity): Boolean {
        return isGuardEnabled &&
            !isSystemSettingsSuppressed &&
            isActivityValid(activity) &&
            !activity.hasWindowFocus()
    }

    /**
     * Tries two routes in turn, moving the first app task to front and then starting the launch
     * intent; failures of either are swallowed.
     */
    private fun bringAppToFront(activity: Activity) {
        try {
            val activityManager =
                activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.appTasks.firstOrNull()?.moveToFront()
        } catch (_: Exception) {
            // AppTask-based front-bring is best-effort.
        }

        val appContext = activity.applicationContext
        val launchIntent: Intent? = appContext.packageManager
            .getLaunchIntentForPackage(appContext.packageName)
        if (launchIntent != null) {
            // NEW_TASK is needed because the start comes from the application context rather than
            // an activity.
            launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            )
            try {
                appContext.startActivity(launchIntent)
            } catch (_: Exception) {
                // Leave foreground recovery best-effort when the app cannot relaunch itself.
            }
        }
    }

    private fun applyKioskWindowState(activity: Activity) {
        if (!isGuardEnabled || !isActivityValid(activity)) {
            return
        }
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // On R and later a swipe shows the bars only transiently before they hide again; older
        // versions use the sticky immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * Undoes applyKioskWindowState without checking the guard flag, since it runs right after the
     * guard is disabled.
     */
    private fun clearKioskWindowState(activity: Activity) {
        if (!isActivityValid(activity)) {
            return
        }
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars(),
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    private fun startScreenPinning(activity: Activity) {
        if (!isActivityValid(activity)) return
        try {
            activity.startLockTask()
        } catch (_: Exception) {
            // Screen pinning stays best-effort when the system refuses to enter LockTask.
        }
    }

    private fun stopScreenPinning(activity: Activity) {
        // Calls stopLockTask only when the activity is valid and lock task mode is active.
        if (!isActivityValid(activity) || !isInLockTaskMode(activity)) return
        try {
            activity.stopLockTask()
        } catch (_: Exception) {
            // Stopping LockTask stays best-effort during shutdown and teardown.
        }
    }

    private fun cancelPendingReturnAttempts(cooldown: Boolean) {
        if (pendingReturnAttempts.isNotEmpty()) {
            for (runnable in pendingReturnAttempts) {
                mainHandler.removeCallbacks(runnable)
            }
            pendingReturnAttempts.clear()
        }
        // Stamps the cooldown only when a burst was actually running; the running flag is cleared
        // in every case.
        if (isReturnSequenceRunning && cooldown) {
            lastReturnSequenceFinishedAt = SystemClock.uptimeMillis()
        }
        isReturnSequenceRunning = false
    }

    private fun finishReturnSequence() {
        isReturnSequenceRunning = false
        lastReturnSequenceFinishedAt = SystemClock.uptimeMillis()
    }

    private fun rememberActivity(activity: Activity) {
        lastActivity = WeakReference(activity)
    }

    /**
     * On the main thread the block runs synchronously, so callers see its effects at once; from
     * other threads it is posted.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }
}
