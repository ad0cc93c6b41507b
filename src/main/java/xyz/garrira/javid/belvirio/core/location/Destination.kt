package xyz.garrira.javid.belvirio.core.location

/**
 * Private to this file, so only code in this file can construct it.
 */
private data class Destination(
    val latitude: Double,
    val longitude: Double,
    val label: String,
)
