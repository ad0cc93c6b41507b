/*
 * Decodes a feed of story rings; a missing rings key gives an empty list.
 */
package xyz.garrira.javid.belvirio.feature.stories

import kotlinx.serialization.Serializable

@Serializable
data class StoryFeedDto(val rings: List<StoryRingDto> = emptyList())
