/*
 * Koin module that builds the AppDatabase for Android from the application context.
 */
package xyz.garrira.javid.belvirio.di

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

import xyz.garrira.javid.belvirio.data.localDataSource.AppDatabase
import xyz.garrira.javid.belvirio.db.DbFactoryAndroid

val dbModuleAndroid = module {
    single<AppDatabase> {
        // initDatabase must run before initialize, and the value initialize returns becomes the
        // single shared AppDatabase.
        DbFactoryAndroid.initDatabase(androidContext())
        DbFactoryAndroid.initialize()
    }
}
