/*
 * Holds one review's ID, rating and optional text, decoded from JSON with kotlinx.serialization.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing business_id or missing timestamps decode to 0 or empty strings instead of failing.
 */
@Serializable
data class MyReviewDto(
    val id: Long,
    @SerialName("business_id") val businessId: Long = 0,
    val rating: Int,
    val text: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
