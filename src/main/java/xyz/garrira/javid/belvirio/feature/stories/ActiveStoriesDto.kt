package xyz.garrira.javid.belvirio.feature.stories

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// MARK: - Active stories response
@Serializable
data class ActiveStoriesDto(
    @SerialName("business_ids") val businessIds: List<Long> = emptyList(),
)
