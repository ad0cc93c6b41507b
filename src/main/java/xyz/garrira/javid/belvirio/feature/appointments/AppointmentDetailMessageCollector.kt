/*
 * Turns one-shot appointment messages into toasts on the given SnackbarHostState: Info shows as a
 * success toast, Error as an error toast, and OpenUrl has no effect here. It can collect any Flow
 * of AppointmentsMessage, such as AppointmentDetailViewModel.messages.
 */
package xyz.garrira.javid.belvirio.feature.appointments

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector
import xyz.garrira.javid.belvirio.core.ui.components.UiMessage
import xyz.garrira.javid.belvirio.core.ui.components.showToasty

/**
 * One-shot messages collector: infos/errors become toasts; OpenUrl is ignored here.
 */
class AppointmentDetailMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<AppointmentsMessage> {

    /**
     * Each message is handled in full before emit returns.
     */
    override suspend fun emit(value: AppointmentsMessage) {
        when (value) {
            is AppointmentsMessage.Info -> snackbar.showToasty(UiMessage.success(value.text))
            is AppointmentsMessage.Error -> snackbar.showToasty(UiMessage.error(value.text))
            is AppointmentsMessage.OpenUrl -> Unit
        }
    }
}
