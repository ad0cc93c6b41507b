/*
 * Holds a booking request as a kotlinx-serializable object, mapping most fields to snake_case JSON
 * keys.
 */
package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only businessId, appointmentDate and source must be given; every other field defaults to null,
 * so callers set just the values they have.
 */
@Serializable
data class BookRequestDto(
    @SerialName("business_id") val businessId: Long,
    @SerialName("appointment_date") val appointmentDate: Long,
    val source: String,
    @SerialName("service_duration") val serviceDuration: Int? = null,
    val description: String? = null,
    @SerialName("selected_services") val selectedServices: List<String>? = null,
    @SerialName("travel_distance_m") val travelDistanceM: Int? = null,
    @SerialName("drive_minutes_min") val driveMinutesMin: Int? = null,
    @SerialName("drive_minutes_max") val driveMinutesMax: Int? = null
)
