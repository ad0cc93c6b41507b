/*
 * Serializable province record with an id, a name and its nested list of cities.
 */
package xyz.garrira.javid.belvirio.core.location

import kotlinx.serialization.Serializable

@Serializable
data class IranProvince(
    val id: Int,
    val name: String,
    val cities: List<IranCity>
)
