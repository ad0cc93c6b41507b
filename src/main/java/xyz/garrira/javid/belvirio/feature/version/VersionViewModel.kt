package xyz.garrira.javid.belvirio.feature.version

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.utils.AppInfo
import xyz.garrira.javid.belvirio.domain.model.VersionInfo
import xyz.garrira.javid.belvirio.domain.usecase.user.CheckVersionUseCase

/**
 * Asks the server once about this build's version. [update] holds the answer while a newer
 * version exists and the user has not put it off; a failed check shows nothing.
 */
class VersionViewModel(private val checkVersionUseCase: CheckVersionUseCase) : ViewModel() {

    private val _update = MutableStateFlow<VersionInfo?>(null)
    val update: StateFlow<VersionInfo?> = _update.asStateFlow()

    init {
        viewModelScope.launch {
            val info = (checkVersionUseCase() as? ApiResponse.Success)?.data
            if (info != null && info.latestVersionCode > AppInfo.versionCode) _update.value = info
        }
    }

    /** The update is mandatory when the server says so or this build is below the minimum. */
    fun isForced(info: VersionInfo): Boolean = info.forceUpdate || AppInfo.versionCode < info.minVersionCode

    /** "Remind later": hides the sheet until the next start. */
    fun remindLater() {
        _update.value = null
    }
}
