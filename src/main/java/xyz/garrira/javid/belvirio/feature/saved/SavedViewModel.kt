package xyz.garrira.javid.belvirio.feature.saved

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.toDomain
import xyz.garrira.javid.belvirio.domain.BusinessRepository
import xyz.garrira.javid.belvirio.domain.model.business.Business

/**
 * Reads the set of saved business ids from [ClientPreferences] and
 * hydrates each into a full [Business] via the business detail fetch.
 * Fetched businesses are kept in an in-memory cache keyed by id, so
 * only ids not yet cached are requested.
 */
class SavedViewModel(
    private val businessRepository: BusinessRepository,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {

    private val _state: MutableStateFlow<SavedState> = MutableStateFlow(SavedState())
    val state: StateFlow<SavedState> = _state.asStateFlow()

    private val cache = mutableMapOf<Long, Business>()

    init {
        viewModelScope.launch(dispatcher) {
            // collectLatest cancels an unfinished fetch when new ids arrive; the cache is written
            // only after awaitAll, so a cancelled batch adds nothing.
            preferences.savedBusinessIds.collectLatest { ids ->
                val missing = ids.filter { it !in cache }
                if (missing.isNotEmpty()) {
                    // The spinner shows only on a cold cache; otherwise the previous list stays
                    // visible while fetching.
                    _state.update { it.copy(isLoading = cache.isEmpty()) }
                    // Fetch all missing in parallel.
                    missing.map { id ->
                        async {
                            val response =
                                businessRepository.getClientBusinessDetail(id)
                            // Non-success responses become null and are dropped, so those ids stay
                            // uncached, are left out of the list, and are fetched again on the
                            // next emission.
                            val dto = (response as? ApiResponse.Success)
                                ?.data
                            dto?.toDomain()
                        }
                    }.awaitAll()
                        .filterNotNull()
                        .forEach { cache[it.id] = it }
                }
                _state.update {
                    // Re-read from cache in the original saved-order.
                    val businesses = ids.mapNotNull { cache[it] }
                    SavedState(isLoading = false, businesses = businesses)
                }
            }
        }
    }

    fun unsave(id: Long) {
        viewModelScope.launch(dispatcher) {
            // State is left unchanged here; the list updates only when savedBusinessIds emits.
            preferences.toggleSavedBusiness(id)
        }
    }
}
