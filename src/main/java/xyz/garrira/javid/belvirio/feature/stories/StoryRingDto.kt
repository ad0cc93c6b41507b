/*
 * Decodes a story ring entry whose JSON id key is business_id; any other missing field takes its
 * default.
 */
package xyz.garrira.javid.belvirio.feature.stories

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoryRingDto(
    @SerialName("business_id") val businessId: Long,
    val title: String = "",
    val logo: String? = null,
    val platform: Boolean = false,
    val followed: Boolean = false,
)
