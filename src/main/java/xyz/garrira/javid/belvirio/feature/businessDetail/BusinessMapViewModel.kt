/*
 * Drives the read-only business map screen by fetching one business's detail, tracking the user's
 * own position and exposing both through a single state flow. load seeds "me" from the last saved
 * position, then clears the loading flag with either the mapped business or the error message. The
 * screen calls onLocating when a one-shot fix starts and onLocationResult when it ends. A
 * successful fix replaces "me" and is written back to preferences; any other result is kept as the
 * location problem.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

import xyz.garrira.javid.belvirio.core.location.LocationResult
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.core.prefs.SavedLocation
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.ui.components.map.distanceKmTo
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.toDomain
import xyz.garrira.javid.belvirio.domain.BusinessRepository

/**
 * dispatcher runs the launched coroutines, and now supplies the epoch-millisecond timestamp stored
 * with each saved fix.
 */
class BusinessMapViewModel(
    private val businessRepository: BusinessRepository,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : ViewModel() {

    private val _state = MutableStateFlow(BusinessMapState())
    val state: StateFlow<BusinessMapState> = _state.asStateFlow()

    /**
     * Loads the business (and seeds "me" from the last saved position).
     */
    fun load(businessId: Long) {
        viewModelScope.launch(dispatcher) {
            // Suspends until the preferences emit their first value; null means no position was
            // ever saved.
            val saved = preferences.lastLocation.first()
            // An existing "me" wins over the saved one, so a fresh fix reported before this point
            // is not overwritten.
            _state.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null,
                    me = it.me ?: saved?.let { location -> GeoPoint(location.latitude, location.longitude) },
                )
            }
            when (val response = businessRepository.getClientBusinessDetail(businessId)) {
                is ApiResponse.Success ->
                    _state.update { it.copy(isLoading = false, business = response.data.toDomain()) }
                is ApiResponse.Error ->
                    _state.update { it.copy(isLoading = false, errorMessage = response.message) }
            }
        }
    }

    /** The one-shot fix is running. */
    fun onLocating() {
        _state.update { it.copy(locating = true, locationProblem = null) }
    }

    fun onLocationResult(result: LocationResult) {
        if (result is LocationResult.Success) {
            _state.update {
                it.copy(
                    me = GeoPoint(result.latitude, result.longitude),
                    fresh = true,
                    locating = false,
                    locationProblem = null,
                )
            }
            // Persist the fix as the last saved position.
            viewModelScope.launch(dispatcher) {
                // Runs after the state update above, so the new position shows before the write
                // finishes.
                preferences.saveLocation(
                    SavedLocation(result.latitude, result.longitude, now()),
                )
            }
        } else {
            // "me" and fresh are left unchanged, so an earlier position stays on the map after a
            // failed fix.
            _state.update { it.copy(locating = false, locationProblem = result) }
        }
    }
}

/** Distance between me and the business in km. Null until both points are known. */
fun BusinessMapState.distanceKm(): Double? {
    // A business without both coordinates gives null rather than a distance.
    val biz = business ?: return null
    val lat = biz.latitude ?: return null
    val lng = biz.longitude ?: return null
    val origin = me ?: return null
    return origin.distanceKmTo(GeoPoint(lat, lng))
}
