/*
 * Root shape of the cities JSON that IranCities decodes, which skips any other top-level keys.
 */
package xyz.garrira.javid.belvirio.core.location

import kotlinx.serialization.Serializable

@Serializable
internal data class IranCitiesFile(
    val provinces: List<IranProvince>,
)
