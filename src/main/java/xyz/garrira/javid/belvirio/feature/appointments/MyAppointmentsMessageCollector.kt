/*
 * Turns each collected appointments message into a side effect. Info text is shown as a success
 * toast and Error text as an error toast, both on the snackbar host. An OpenUrl message opens its
 * link.
 */
package xyz.garrira.javid.belvirio.feature.appointments

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector
import xyz.garrira.javid.belvirio.core.ui.components.UiMessage
import xyz.garrira.javid.belvirio.core.ui.components.showToasty
import xyz.garrira.javid.belvirio.core.utils.openUrl

internal class MyAppointmentsMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<AppointmentsMessage> {

    /**
     * Called once for each message, in the order the flow emits them.
     */
    override suspend fun emit(value: AppointmentsMessage) {
        when (value) {
            is AppointmentsMessage.Info ->
                snackbar.showToasty(UiMessage.success(value.text))

            is AppointmentsMessage.Error ->
                snackbar.showToasty(UiMessage.error(value.text))

            is AppointmentsMessage.OpenUrl ->
                value.url.openUrl()
        }
    }
}
