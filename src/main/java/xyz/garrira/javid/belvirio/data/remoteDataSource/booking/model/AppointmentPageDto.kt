package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.Serializable

/** A page of the caller's own appointments. */
@Serializable
data class AppointmentPageDto(val results: List<ClientAppointmentDto> = emptyList())
