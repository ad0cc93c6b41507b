package xyz.garrira.javid.belvirio.core.location

/**
 * A place to get directions to, pending until the user's location is known (see DirectionsGate).
 */
internal data class Destination(
    val latitude: Double,
    val longitude: Double,
    val label: String,
)
