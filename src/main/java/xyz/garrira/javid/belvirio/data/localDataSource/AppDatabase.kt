package xyz.garrira.javid.belvirio.data.localDataSource

import android.content.Context

/** The app's local store, one per Koin container; nothing keeps data in it yet. */
class AppDatabase(val context: Context)
