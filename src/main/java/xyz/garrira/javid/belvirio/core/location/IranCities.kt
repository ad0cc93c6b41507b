package xyz.garrira.javid.belvirio.core.location

import kotlin.Pair
import kotlinx.serialization.json.Json
import belvirio.composeapp.generated.resources.Res

/**
 * Bundled, fully offline provinces/cities dataset. Loads the JSON from the
 * file bundle and caches it for the process.
 */
object IranCities : CityCatalog {
    /**
     * Extra keys in the dataset are skipped rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private var cache: List<IranProvince>? = null

    override suspend fun provinces(): List<IranProvince> {
        // Cached only after a successful parse; a failed read or decode throws and leaves it null,
        // so the next call retries.
        cache?.let { return it }
        val raw = Res.readBytes("files/iran_cities.json").decodeToString()
        return json
            .decodeFromString<IranCitiesFile>(raw)
            .provinces
            .also { cache = it }
    }

    override suspend fun city(id: Int): Pair<IranCity, IranProvince>? {
        // Linear scan each call; if an id repeats, the earliest province wins.
        return provinces().firstNotNullOfOrNull { province ->
            province.cities.firstOrNull { it.id == id }?.let { it to province }
        }
    }
}
