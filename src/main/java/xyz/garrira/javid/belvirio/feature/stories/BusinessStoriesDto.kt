package xyz.garrira.javid.belvirio.feature.stories

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// MARK: - Business stories response
@Serializable
data class BusinessStoriesDto(
    @SerialName("business_id") val businessId: Long,
    val title: String = "",
    val logo: String? = null,
    val subtitle: String = "",
    val stories: List<StoryDto> = emptyList(),
    @SerialName("is_following") val isFollowing: Boolean? = null,
)
