/*
 * Binds one appointment to an open callback, giving a no-argument action that passes the
 * appointment's id.
 */
package xyz.garrira.javid.belvirio.feature.appointments

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto

internal class OpenAppointmentAction(
    private val onOpenAppointment: (Long) -> Unit,
    private val apt: ClientAppointmentDto,
) : () -> Unit {
    override fun invoke() = onOpenAppointment(apt.id)
}
