package xyz.garrira.javid.belvirio.feature.version

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import org.koin.compose.viewmodel.koinViewModel
import xyz.garrira.javid.belvirio.core.ui.components.VersionUpdateBottomSheet
import xyz.garrira.javid.belvirio.core.utils.openUrl

/** The update check made at start: shows the update sheet when the server has a newer version. */
@Composable
fun VersionHandler(viewModel: VersionViewModel = koinViewModel()) {
    val update by viewModel.update.collectAsState()
    update?.let { info ->
        VersionUpdateBottomSheet(
            message = info.message,
            forceUpdate = viewModel.isForced(info),
            onUpdate = { info.updateUrl?.let { openUrl(it) } },
            onRemindLater = viewModel::remindLater,
        )
    }
}
