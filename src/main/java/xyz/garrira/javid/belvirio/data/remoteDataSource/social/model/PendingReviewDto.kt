/*
 * Pairs an appointment ID with a business's ID, title and logo, decoded from snake_case JSON keys.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both IDs must be present in the JSON, while a missing title or logo decodes to an empty string.
 */
@Serializable
data class PendingReviewDto(
    @SerialName("appointment_id") val appointmentId: Long,
    @SerialName("business_id") val businessId: Long,
    @SerialName("business_title") val businessTitle: String = "",
    @SerialName("business_logo") val businessLogo: String = "",
)
