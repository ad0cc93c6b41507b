/*
 * Draws one appointment row of a lazy list. It takes the appointment at the given index and adds
 * an entrance stagger modifier. It wraps the open and complete-payment callbacks in action objects
 * bound to that appointment, then passes all of them to AppointmentCard.
 */
package xyz.garrira.javid.belvirio.feature.appointments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto
import xyz.garrira.javid.belvirio.feature.booking.enterStagger

private class AppointmentItemContent(
    private val items: List<ClientAppointmentDto>,
    private val shownTab: AppointmentTab,
    private val onOpenAppointment: (Long) -> Unit,
    private val onCompletePayment: (businessId: Long, appointmentId: Long) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index must lie within items, or the lookup throws.
            val apt = items[index]
            // shownTab is passed as the stagger key, so switching tabs gives the stagger a new key.
            val staggerModifier = Modifier.enterStagger(index = index, key = shownTab)
            // Remembered per callback and appointment, so the same action instance survives
            // recomposition until either one changes.
            val openAppointment = remember(onOpenAppointment, apt) {
                OpenAppointmentAction(onOpenAppointment, apt)
            }
            // When invoked, this calls onCompletePayment with the appointment's business id first
            // and its own id second.
            val completePayment = remember(onCompletePayment, apt) {
                CompletePaymentAction(onCompletePayment, apt)
            }
            AppointmentCard(
                dto = apt,
                modifier = staggerModifier,
                onOpen = openAppointment,
                onCompletePayment = completePayment,
            )
        }
    }
}
