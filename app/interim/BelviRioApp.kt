package xyz.garrira.javid.belvirio

import android.app.Application
import android.content.Context

/*
 * Interim, build only: the appContext holder of src/main/java/.../BelviRioApp.kt, which cannot
 * join the build yet (it needs the di modules and NotificationChannels). When it does, list it in
 * app/pom.xml in place of this file and delete this file.
 */
class BelviRioApp : Application() {

    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }
}
