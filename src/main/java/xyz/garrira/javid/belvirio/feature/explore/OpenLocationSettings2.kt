package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.location.LocationRequester

/**
 * Calls to this action go to requester.openSettings, which was given when it was built.
 */
private class OpenLocationSettings2(private val requester: LocationRequester) : () -> Unit {
    override fun invoke() = requester.openSettings()
}
