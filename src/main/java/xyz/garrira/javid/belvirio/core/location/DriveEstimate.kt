package xyz.garrira.javid.belvirio.core.location

/**
 * An approximate drive estimate: a rough road distance and a range of drive
 * times.
 */
data class DriveEstimate(
    /** Estimated road distance in km. */
    val roadKm: Double,
    /** Optimistic drive time in whole minutes. */
    val minMinutes: Int,
    /** Pessimistic drive time in whole minutes. */
    val maxMinutes: Int,
)
