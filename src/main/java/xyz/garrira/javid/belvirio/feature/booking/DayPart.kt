package xyz.garrira.javid.belvirio.feature.booking

/**
 * Parts of the day, each with its display label.
 */
enum class DayPart(val label: String) {
    /**
     * Labels are Persian text shown to users, not identifiers.
     */
    MORNING("صبح"),
    AFTERNOON("بعدازظهر"),
    EVENING("عصر و شب")
}
