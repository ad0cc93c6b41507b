/*
 * Builds a remembered notification-permission controller backed by a private SharedPreferences
 * file that stores two things: whether the OS dialog was ever launched, and a snooze deadline.
 * shouldPrompt combines a live permission check with that deadline. request either launches the
 * system dialog, or, on a repeat ask the OS would ignore, snoozes and opens the app's notification
 * settings instead. A denial from the dialog and an explicit snooze both move the deadline three
 * days ahead.
 */
package xyz.garrira.javid.belvirio.core.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.edit

private const val PREFS = "notification_permission"
private const val KEY_ASKED = "asked"
/**
 * Holds an absolute epoch-millisecond deadline, not a duration.
 */
private const val KEY_SNOOZED_UNTIL = "snoozed_until"
/**
 * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms.
 */
private const val SNOOZE_MS = 3L * 24 * 60 * 60 * 1000 // 3 days

@Composable
fun rememberNotificationPermissionController(): NotificationPermissionController {
    val context = LocalContext.current
    // Keyed on context, so a new context fetches the prefs again.
    val prefs = remember(context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
    // Only a denial writes anything; a grant needs no stored state because granted() reads it
    // live.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted -> if (!granted) snoozeNow(prefs) }
    return remember(launcher, prefs) {
        object : NotificationPermissionController {
            /**
             * Below Android 13 (TIRAMISU), notifications need no runtime permission, so this
             * returns true and no prompt or request ever proceeds.
             */
            private fun granted(): Boolean =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) == PackageManager.PERMISSION_GRANTED

            /**
             * A missing key defaults to 0, so a never-snoozed install prompts at once; snoozed at
             * time T, this stays false until T + 259,200,000.
             */
            override fun shouldPrompt(): Boolean =
                !granted() &&
                    System.currentTimeMillis() >= prefs.getLong(KEY_SNOOZED_UNTIL, 0L)

            override fun request() {
                if (granted()) return
                val activity = context.findActivity()
                // Second ask after a silent denial (or denial-with-don't-ask):
                // the OS dialog would be a no-op, so go straight to settings.
                if (prefs.getBoolean(KEY_ASKED, false) &&
                    (activity == null ||
                        !activity.shouldShowRequestPermissionRationale(
                            Manifest.permission.POST_NOTIFICATIONS,
                        ))
                ) {
                    // Snoozing first keeps shouldPrompt false for the window even if the user
                    // leaves settings unchanged.
                    snoozeNow(prefs)
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Any exception from startActivity is swallowed; the snooze is already saved
                    // either way.
                    runCatching { context.startActivity(intent) }
                    return
                }
                // Recorded before launching so the next request can tell a repeat ask from a first
                // one.
                prefs.edit { putBoolean(KEY_ASKED, true) }
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }

            override fun snooze() = snoozeNow(prefs)
        }
    }
}

/**
 * Overwrites any earlier deadline instead of extending it.
 */
private fun snoozeNow(prefs: SharedPreferences) {
    prefs.edit { putLong(KEY_SNOOZED_UNTIL, System.currentTimeMillis() + SNOOZE_MS) }
}

/** Walks the ContextWrapper chain up to the hosting Activity, or null if there is none. */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx !is Activity) {
        // Unwraps one layer per pass and returns null once a context is neither an Activity nor a
        // ContextWrapper.
        ctx = (ctx as? ContextWrapper)?.baseContext ?: return null
    }
    return ctx
}
