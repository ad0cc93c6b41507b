/*
 * Serializable shape of one review, mapping snake_case keys such as created_at onto Kotlin
 * properties; id and rating must be present.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing created_at decodes to an empty string rather than null.
 */
@Serializable
data class ReviewDto(
    val id: Long,
    val rating: Int,
    val text: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("visitor_name") val visitorName: String? = null,
    @SerialName("visitor_avatar") val visitorAvatar: String? = null,
)
