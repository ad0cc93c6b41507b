/*
 * Declares request, openSettings and a Boolean isPermissionGranted check for implementers to
 * supply.
 */
package xyz.garrira.javid.belvirio.core.location

interface LocationRequester {
    fun request()
    fun openSettings()
    fun isPermissionGranted(): Boolean
}
