/*
 * Application subclass that, when the process starts, stores the application context in a static
 * field, starts Koin with the Android database module and the app module, then creates the
 * notification channels.
 */
package xyz.garrira.javid.belvirio

import android.app.Application
import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import xyz.garrira.javid.belvirio.core.notifications.NotificationChannels
import xyz.garrira.javid.belvirio.di.appModule
import xyz.garrira.javid.belvirio.di.dbModuleAndroid

class BelviRioApp : Application() {

    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        // appContext is lateinit, so reading it before onCreate runs throws.
        appContext = applicationContext
        startKoin {
            androidContext(applicationContext)
            modules(
                dbModuleAndroid, // Android platform
                appModule
            )
        }
        NotificationChannels.ensureCreated(applicationContext)
    }
}
