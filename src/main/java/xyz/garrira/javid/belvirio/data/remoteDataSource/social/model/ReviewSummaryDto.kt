/*
 * Serializable review aggregate holding an average, a count and a string-keyed histogram.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.social.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a field is absent, giving 0.0, 0 and an empty map.
 */
@Serializable
data class ReviewSummaryDto(
    val avg: Double = 0.0,
    val count: Int = 0,
    val histogram: Map<String, Int> = emptyMap()
)
