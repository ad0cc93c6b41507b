/*
 * Serializable city record with an id, a name, a latitude/longitude centre and a radius in
 * kilometres.
 */
package xyz.garrira.javid.belvirio.core.location

import kotlinx.serialization.Serializable

@Serializable
data class IranCity(
    val id: Int,
    val name: String,
    val lat: Double,
    val lng: Double,
    val radiusKm: Double
)
