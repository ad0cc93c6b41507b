/*
 * Binds one appointment to a complete-payment callback so it can be passed as a no-argument
 * action.
 */
package xyz.garrira.javid.belvirio.feature.appointments

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto

internal class CompletePaymentAction(
    private val onCompletePayment: (Long, Long) -> Unit,
    private val apt: ClientAppointmentDto,
) : () -> Unit {
    /**
     * The business id goes first, then the appointment id.
     */
    override fun invoke() = onCompletePayment(apt.business.id, apt.id)
}
