/*
 * Wraps a LocationRequester as a no-argument callback whose invocation opens its settings.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import xyz.garrira.javid.belvirio.core.location.LocationRequester

internal class OpenSettingsAction(private val receiver: LocationRequester) : () -> Unit {
    override fun invoke() = receiver.openSettings()
}
