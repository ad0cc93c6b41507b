/*
 * Turns each booking message collected from a flow into a visible effect for the user. An error
 * message triggers a reject haptic and then an error toast in the given snackbar host, while an
 * URL message is handed to openUrl.
 */
package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.flow.FlowCollector
import xyz.garrira.javid.belvirio.core.ui.components.UiMessage
import xyz.garrira.javid.belvirio.core.ui.components.showToasty
import xyz.garrira.javid.belvirio.core.utils.openUrl

internal class BookingMessageCollector(
    private val haptic: HapticFeedback,
    private val snackbar: SnackbarHostState,
) : FlowCollector<BookingMessage> {
    override suspend fun emit(value: BookingMessage) {
        // Each message goes to one branch; messages of any other kind fall through with no effect.
        when (value) {
            is BookingMessage.Error -> {
                // The haptic fires before the toast is requested, so the feedback comes as the
                // error appears.
                haptic.performHapticFeedback(HapticFeedbackType.Reject)
                snackbar.showToasty(UiMessage.error(value.text))
            }
            is BookingMessage.OpenUrl -> openUrl(value.url)
        }
    }
}
