/*
 * Keeps one process-wide theme mode, starting at light, for observers to collect.
 */
package xyz.garrira.javid.belvirio.core.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ThemeStateHolder {
    private val _themeMode = MutableStateFlow(AppThemeMode.LIGHT)
    val themeMode: StateFlow<AppThemeMode> = _themeMode.asStateFlow()

    fun setThemeMode(mode: AppThemeMode) {
        // Equal values are conflated by StateFlow, so setting the current mode emits nothing.
        _themeMode.value = mode
    }
}
