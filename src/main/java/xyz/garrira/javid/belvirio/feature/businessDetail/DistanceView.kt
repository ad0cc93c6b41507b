package xyz.garrira.javid.belvirio.feature.businessDetail

import xyz.garrira.javid.belvirio.core.location.LocationResult

/** State of the distance to the business shown on the detail screen. */
sealed interface DistanceView {
    /**
     * Sealed, so these three are the only states and a when over them needs no else.
     */
    data object Locating : DistanceView

    /** The location lookup gave no usable result. */
    data class Problem(val result: LocationResult) : DistanceView

    data class Known(val text: String, val drive: String, val fromSaved: Boolean) : DistanceView
}
