/*
 * Implements ClientPreferences by forwarding every property read and suspend call directly to
 * PreferencesManager. It adds no caching, validation or state of its own, so any deduplication,
 * limits or persistence rules come from PreferencesManager.
 */
package xyz.garrira.javid.belvirio.core.prefs

import kotlinx.coroutines.flow.Flow

class PlatformClientPreferences : ClientPreferences {
    /**
     * These are custom getters, so every access reads the PreferencesManager property again rather
     * than a copy taken at construction.
     */
    override val savedBusinessIds: Flow<Set<Long>> get() = PreferencesManager.savedBusinessIds

    override suspend fun toggleSavedBusiness(id: Long) {
        PreferencesManager.toggleSavedBusiness(id)
    }

    override val recentSearches: Flow<List<String>> get() = PreferencesManager.recentSearches

    override suspend fun addRecentSearch(query: String) {
        PreferencesManager.addRecentSearch(query)
    }

    override suspend fun clearRecentSearches() {
        PreferencesManager.clearRecentSearches()
    }

    override val recentCityCodes: Flow<List<Int>> get() = PreferencesManager.recentCityCodes

    override suspend fun selectCity(code: Int) {
        PreferencesManager.selectCity(code)
    }

    override val visitorToken: Flow<String?> get() = PreferencesManager.visitorToken

    override suspend fun setVisitorToken(token: String?) {
        PreferencesManager.setVisitorToken(token)
    }

    override val myInsuranceSlug: Flow<String?> get() = PreferencesManager.myInsuranceSlug

    /**
     * Passes null through unchanged, so any clearing behaviour is whatever PreferencesManager does
     * with it.
     */
    override suspend fun setMyInsuranceSlug(slug: String?) {
        PreferencesManager.setMyInsuranceSlug(slug)
    }

    override val lastLocation: Flow<SavedLocation?> get() = PreferencesManager.lastLocation

    override suspend fun saveLocation(location: SavedLocation) {
        PreferencesManager.saveLocation(location)
    }
}
