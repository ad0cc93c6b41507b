/*
 * Declares client-side settings as pairs: each setting has a Flow to observe it and a suspend
 * function to change it. Implementations choose the storage, and PlatformClientPreferences
 * forwards every member to PreferencesManager.
 */
package xyz.garrira.javid.belvirio.core.prefs

import kotlinx.coroutines.flow.Flow

interface ClientPreferences {
    val savedBusinessIds: Flow<Set<Long>>
    suspend fun toggleSavedBusiness(id: Long)
    val recentSearches: Flow<List<String>>
    suspend fun addRecentSearch(query: String)
    suspend fun clearRecentSearches()
    val recentCityCodes: Flow<List<Int>>
    suspend fun selectCity(code: Int)
    val visitorToken: Flow<String?>
    suspend fun setVisitorToken(token: String?)
    val myInsuranceSlug: Flow<String?>
    /**
     * Null is accepted here, as by the token setter.
     */
    suspend fun setMyInsuranceSlug(slug: String?)
    val lastLocation: Flow<SavedLocation?>
    suspend fun saveLocation(location: SavedLocation)
}
