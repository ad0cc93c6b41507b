package xyz.garrira.javid.belvirio.feature.promo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.PromoApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.PromoDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.promo.PromoPlacement

class PromoViewModel(
    private val api: PromoApi,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {

    // Shared by all instances, so a dismissed promo stays hidden across placements.
    // Kept in memory only; resetDismissed() clears it.
    companion object {
        private val dismissed = kotlinx.coroutines.flow.MutableStateFlow<Set<Long>>(emptySet())
        internal fun resetDismissed() { dismissed.value = emptySet() }
    }

    /**
     * Only the latest placement is remembered, so switching back to an earlier one fetches again.
     */
    private var loaded: PromoPlacement? = null
    private val promos = kotlinx.coroutines.flow.MutableStateFlow<List<PromoDto>>(emptyList())
    private var loading: Job? = null

    private val _current = kotlinx.coroutines.flow.MutableStateFlow<PromoDto?>(null)
    val current: StateFlow<PromoDto?> = _current.asStateFlow()

    /** Fetch promos for a placement; skipped if that placement was the last one loaded. */
    fun load(placement: PromoPlacement) {
        // Set before the fetch, so a repeat call while it runs, or after it fails, does nothing
        // for that placement.
        if (loaded == placement) return
        loaded = placement
        // An earlier placement's fetch still running is cancelled, so its list never replaces this one.
        loading?.cancel()
        loading = viewModelScope.launch(dispatcher) {
            val res = api.promos(placement)
            // A failed call gives an empty list, so current becomes null.
            val data = (res as? ApiResponse.Success)?.data
            promos.value = data?.promos.orEmpty()
            pick()
        }
    }

    /** Hide the current promo and show the next one that hasn't been dismissed. */
    fun dismiss() {
        // With nothing shown, this only re-picks.
        _current.value?.let { dismissed.value = dismissed.value + it.id }
        pick()
    }

    private fun pick() {
        // List order decides priority; null when every promo is dismissed or none loaded.
        _current.value = promos.value.firstOrNull { it.id !in dismissed.value }
    }
}
