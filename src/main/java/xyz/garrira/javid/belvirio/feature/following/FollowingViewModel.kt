/*
 * Loads the visitor's followed businesses into a single StateFlow and lets the screen unfollow one
 * of them. Both operations read the visitor token from preferences first, then call the repository
 * on the given dispatcher. A successful load replaces the whole list. An unfollow removes the row
 * at once and puts it back only if the server call fails. Construction starts the first load.
 */
package xyz.garrira.javid.belvirio.feature.following

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.toDomain
import xyz.garrira.javid.belvirio.domain.BusinessRepository

/** The visitor's business subscriptions. Unfollowing drops the row from this list. */
class FollowingViewModel(
    private val businessRepository: BusinessRepository,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {

    /**
     * Only this class writes the state; the screen observes the read-only view.
     */
    private val _state = MutableStateFlow(FollowingState())
    val state: StateFlow<FollowingState> = _state.asStateFlow()

    init {
        // The first load starts here, so the default isLoading = true state is settled without the
        // screen asking.
        load()
    }

    fun load() {
        viewModelScope.launch(dispatcher) {
            val token = preferences.visitorToken.first()
            // Without a token the repository is never called, and the state resets to an empty,
            // finished list with no error.
            if (token == null) {
                _state.update { FollowingState(isLoading = false) }
                return@launch
            }
            // The spinner shows only while no rows exist. A reload with 3 rows on screen keeps
            // isLoading false and only clears the old error.
            _state.update { it.copy(isLoading = it.businesses.isEmpty(), error = null) }
            when (val res = businessRepository.getFollowing(token)) {
                is ApiResponse.Success ->
                    _state.update {
                        // A fresh state replaces the old one, dropping any earlier error.
                        FollowingState(isLoading = false, businesses = res.data.results.map { dto -> dto.toDomain() })
                    }
                is ApiResponse.Error ->
                    _state.update { it.copy(isLoading = false, error = res.message) }
            }
        }
    }

    /** Unfollows immediately (optimistic), restoring the previous list if the server call fails. */
    fun unfollow(id: Long) {
        // This snapshot gives the row's old position. Example: previous is [A, B, C] and B is
        // unfollowed, then C is removed meanwhile, so current is [A]. On failure the restore
        // yields [A, B].
        val previous = _state.value.businesses
        _state.update { it.copy(businesses = it.businesses.filter { b -> b.id != id }) }
        viewModelScope.launch(dispatcher) {
            // Without a token the row stays removed locally and no server call is made.
            val token = preferences.visitorToken.first() ?: return@launch
            // On Error only this row comes back, in its old place; rows removed since then stay
            // removed.
            when (businessRepository.setFollowing(token, id, false)) {
                is ApiResponse.Success -> Unit
                is ApiResponse.Error -> _state.update { s ->
                    s.copy(businesses = previous.filter { b -> b.id == id || s.businesses.any { it.id == b.id } })
                }
            }
        }
    }
}
