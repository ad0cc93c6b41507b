/*
 * Hands the chosen theme mode straight to PreferencesManager, suspending the caller until that
 * store call returns.
 */
package xyz.garrira.javid.belvirio.feature.profile

import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.core.state.AppThemeMode

/** Persist the chosen appearance. */
internal suspend fun applyThemeMode(mode: AppThemeMode) {
    PreferencesManager.setThemeMode(mode)
}
