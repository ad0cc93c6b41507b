package xyz.garrira.javid.belvirio.data.remoteDataSource.business

import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager

/**
 * Stores null as the visitor token in PreferencesManager.
 */
internal suspend fun clearVisitorToken() {
    PreferencesManager.setVisitorToken(null)
}
