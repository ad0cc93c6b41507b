package xyz.garrira.javid.belvirio.db

import android.content.Context
import xyz.garrira.javid.belvirio.data.localDataSource.AppDatabase

/** Builds the [AppDatabase]: [initDatabase] takes the Android context, [initialize] makes the instance. */
object DbFactoryAndroid {
    private var context: Context? = null

    fun initDatabase(context: Context) {
        this.context = context.applicationContext
    }

    fun initialize(): AppDatabase =
        AppDatabase(checkNotNull(context) { "DbFactoryAndroid.initDatabase must run first" })
}
