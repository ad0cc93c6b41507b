/*
 * Serializable body pairing a reason with free-text detail for reporting a review.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewReportRequestDto(
    val reason: String,
    val detail: String
)
