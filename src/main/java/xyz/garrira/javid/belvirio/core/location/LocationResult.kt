/*
 * Models a location lookup's outcome: coordinates on success, or one of three failure states.
 */
package xyz.garrira.javid.belvirio.core.location

sealed interface LocationResult {
    data class Success(val latitude: Double, val longitude: Double) : LocationResult
    data object PermissionDenied : LocationResult
    data object Disabled : LocationResult
    data object Unavailable : LocationResult
}
