/*
 * Serializable shape of one portfolio entry: only id is required, and any other field missing from
 * the input takes its default.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social.model

import kotlinx.serialization.Serializable

@Serializable
data class PortfolioItemDto(
    val id: Long,
    val image: String = "",
    val thumbnail: String? = null,
    val caption: String? = null,
    val order: Int = 0,
)
