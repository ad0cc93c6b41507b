/*
 * Holds one story decoded from JSON, mapping snake_case keys to camelCase properties.
 */
package xyz.garrira.javid.belvirio.feature.stories

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing key decodes to an empty string, or to null for
 * discountValue.
 */
@Serializable
data class StoryDto(
    val id: Long,
    val image: String = "",
    val caption: String = "",
    val button: String = "",
    @SerialName("discount_type") val discountType: String = "",
    @SerialName("discount_value") val discountValue: Long? = null,
    @SerialName("link_label") val linkLabel: String = "",
    @SerialName("link_url") val linkUrl: String = "",
)
