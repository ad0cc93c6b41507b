package xyz.garrira.javid.belvirio.core.location

import kotlin.Pair

/**
 * Read-only lookup over the bundled Iranian provinces/cities dataset
 * (`files/iran_cities.json`).
 */
interface CityCatalog {
    /** All provinces with their cities, in source order. */
    suspend fun provinces(): List<IranProvince>

    /**
     * Resolve [id] to its (city, province) by searching every province in
     * order, or null if [id] is unknown.
     */
    suspend fun city(id: Int): Pair<IranCity, IranProvince>?
}
