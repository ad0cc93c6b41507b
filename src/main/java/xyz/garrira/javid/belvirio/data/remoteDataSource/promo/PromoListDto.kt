/*
 * Wraps the promos array; an absent key decodes to an empty list.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.promo

import kotlinx.serialization.Serializable

@Serializable
data class PromoListDto(
    val promos: List<PromoDto> = emptyList(),
)
