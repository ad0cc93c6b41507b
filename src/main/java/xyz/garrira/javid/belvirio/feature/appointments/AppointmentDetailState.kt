package xyz.garrira.javid.belvirio.feature.appointments

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto

/** Drives AppointmentDetailScreen. */
data class AppointmentDetailState(
    val isLoading: Boolean = true,
    val appointment: ClientAppointmentDto? = null,
    val errorMessage: String? = null,
    val cancelling: Boolean = false,
)
