/*
 * Serializable request body with a required reason and an optional detail field.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.business.model

import kotlinx.serialization.Serializable

@Serializable
data class ContentReportRequestDto(
    val reason: String,
    val detail: String = "",
)
