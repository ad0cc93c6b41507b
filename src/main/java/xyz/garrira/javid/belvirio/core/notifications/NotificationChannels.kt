package xyz.garrira.javid.belvirio.core.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The app's notification channels, created at start (Android 8+ needs them before posting). */
object NotificationChannels {
    /** Appointment reminders and updates from the businesses. */
    const val GENERAL = "general"

    /** Creating an existing channel again only updates its name, so this is safe on every start. */
    fun ensureCreated(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(GENERAL, "نوبت‌ها و اطلاع‌رسانی‌ها", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
