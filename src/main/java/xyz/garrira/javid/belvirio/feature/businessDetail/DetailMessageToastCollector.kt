/*
 * Turns each DetailMessage into a toasty snackbar carrying its text, in success or error style by
 * subtype. Because emit awaits showToasty, the flow's next message is not handled until that call
 * returns.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector
import xyz.garrira.javid.belvirio.core.ui.components.UiMessage
import xyz.garrira.javid.belvirio.core.ui.components.showToasty

// Collects one-shot transient messages and shows them as toasty snackbars.
internal class DetailMessageToastCollector(private val snackbar: SnackbarHostState) : FlowCollector<DetailMessage> {
    override suspend fun emit(value: DetailMessage) {
        when (value) {
            is DetailMessage.Success -> snackbar.showToasty(UiMessage.success(value.text))
            is DetailMessage.Error -> snackbar.showToasty(UiMessage.error(value.text))
        }
    }
}
