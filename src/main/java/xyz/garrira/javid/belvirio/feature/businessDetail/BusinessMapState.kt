package xyz.garrira.javid.belvirio.feature.businessDetail

import xyz.garrira.javid.belvirio.core.location.LocationResult
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.domain.model.business.Business

/**
 * UI state for the read-only business map: the business (with its coordinates), "me"
 * (last saved position, refreshed by a one-shot fix) and the status of that fix.
 */
data class BusinessMapState(
    val business: Business? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val me: GeoPoint? = null,
    /** True once "me" came from a one-shot fix (as opposed to the last saved position). */
    val fresh: Boolean = false,
    val locating: Boolean = false,
    /** Non-success outcome of the last location fix. */
    val locationProblem: LocationResult? = null,
)
