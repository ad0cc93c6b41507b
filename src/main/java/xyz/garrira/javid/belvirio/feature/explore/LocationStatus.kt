package xyz.garrira.javid.belvirio.feature.explore

/** Lifecycle of the device-location request. */
enum class LocationStatus {
    /** Not requested yet. */
    Idle,

    /** A fix is in flight. */
    Locating,

    /** A fix resolved. */
    Granted,

    /** Permission was refused. */
    Denied,

    /** The device's location is off. */
    Disabled,

    /** A fix couldn't be obtained. */
    Unavailable,
}
