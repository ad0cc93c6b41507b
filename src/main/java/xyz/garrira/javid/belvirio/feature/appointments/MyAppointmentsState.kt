/*
 * Immutable state of the appointments screen. Every field has a default, so the initial state is
 * signed out, not loading and empty.
 */
package xyz.garrira.javid.belvirio.feature.appointments

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto

data class MyAppointmentsState(
    val isSignedIn: Boolean = false, val isLoading: Boolean = false,
    val appointments: List<ClientAppointmentDto> = emptyList(), val errorMessage: String? = null,
    val busyId: Long? = null, val uploadProgress: Float? = null,
)
