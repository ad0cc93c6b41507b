/*
 * Serializable body pairing an integer rating with text for submitting a review.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewRequestDto(
    val rating: Int,
    val text: String
)
