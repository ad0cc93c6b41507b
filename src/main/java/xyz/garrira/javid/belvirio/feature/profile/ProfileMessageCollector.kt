package xyz.garrira.javid.belvirio.feature.profile

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector
import xyz.garrira.javid.belvirio.core.ui.components.UiMessage
import xyz.garrira.javid.belvirio.core.ui.components.showToasty

/** Shows each profile message as a success or error toast. */
internal fun profileMessageCollector(snackbar: SnackbarHostState) =
    FlowCollector<ProfileMessage> { msg ->
        when (msg) {
            is ProfileMessage.Success -> snackbar.showToasty(UiMessage.success(msg.text))
            is ProfileMessage.Error -> snackbar.showToasty(UiMessage.error(msg.text))
        }
    }
