/*
 * Holds the decoded reply to a booking request, mapping its snake_case JSON keys onto Kotlin
 * fields.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A reply without already_requested decodes with alreadyRequested set to false.
 */
@Serializable
data class RequestBookingResponseDto(
    val id: Long,
    @SerialName("online_booking_requests_count") val onlineBookingRequestsCount: Int,
    @SerialName("already_requested") val alreadyRequested: Boolean = false,
)
