/*
 * Saves the first value of the picked pair through PreferencesManager.selectCity, then calls
 * onDone.
 */
package xyz.garrira.javid.belvirio.feature.welcome

import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager

internal suspend fun selectCityAndFinish(
    picked: Pair<Int, String>,
    onDone: () -> Unit,
) {
    PreferencesManager.selectCity(picked.first)
    onDone()
}
