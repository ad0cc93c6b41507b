/*
 * Exposes a state flow of insurances and the saved slug, fed by two independent coroutines started
 * at construction. One mirrors every slug the preferences flow emits, and the other fetches the
 * insurance list once and maps it to domain models. select only writes the slug to preferences,
 * and the change comes back into state through the first coroutine rather than by a direct update.
 */
package xyz.garrira.javid.belvirio.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.toDomain
import xyz.garrira.javid.belvirio.domain.BusinessRepository

class MyInsuranceViewModel(
    private val businessRepository: BusinessRepository,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {

    private val _state = MutableStateFlow(MyInsuranceState())
    val state: StateFlow<MyInsuranceState> = _state.asStateFlow()

    init {
        viewModelScope.launch(dispatcher) {
            preferences.myInsuranceSlug.collect { slug ->
                _state.update { it.copy(mySlug = slug) }
            }
        }
        // An error response is dropped without retry, so insurances stays empty and mine stays
        // null.
        viewModelScope.launch(dispatcher) {
            when (val response = businessRepository.getInsurances()) {
                is ApiResponse.Success -> _state.update { it.copy(insurances = response.data.map { dto -> dto.toDomain() }) }
                is ApiResponse.Error -> Unit
            }
        }
    }

    fun select(slug: String?) {
        viewModelScope.launch(dispatcher) { preferences.setMyInsuranceSlug(slug) }
    }
}
