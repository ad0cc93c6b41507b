/*
 * Loads one appointment by id for the detail screen and lets the visitor cancel it. load reads the
 * visitor token, fetches the visitor's whole appointment list and stores the entry with the
 * matching id in AppointmentDetailState. cancel calls the cancel endpoint, sends a one-shot
 * message through a buffered channel, then calls load again. Both run in viewModelScope on the
 * injected dispatcher.
 */
package xyz.garrira.javid.belvirio.feature.appointments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.BookingApi

/**
 * Drives the standalone appointment detail screen. It re-finds its appointment
 * in the visitor's appointment list returned by BookingApi.myAppointments.
 */
class AppointmentDetailViewModel(
    private val bookingApi: BookingApi,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {

    private val _state = MutableStateFlow(AppointmentDetailState())
    val state: StateFlow<AppointmentDetailState> = _state.asStateFlow()

    /**
     * Buffered, so messages sent while nothing collects wait for the next collector, up to the
     * buffer size; receiveAsFlow hands each message to one collector only.
     */
    private val _messages = Channel<AppointmentsMessage>(Channel.BUFFERED)
    val messages: Flow<AppointmentsMessage> = _messages.receiveAsFlow()

    fun load(id: Long) {
        viewModelScope.launch(dispatcher) {
            // first() reads the token once, so a later sign-in does not rerun this load.
            val token = preferences.visitorToken.first()
            if (token == null) {
                _state.update {
                    // The state is replaced rather than copied, so any appointment shown before is
                    // cleared.
                    AppointmentDetailState(
                        isLoading = false,
                        errorMessage = "برای دیدن نوبت وارد شوید",
                    )
                }
                return@launch
            }
            // Clears an earlier error when load runs again after a cancel; the old appointment
            // stays visible until the new result arrives.
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            when (val result = bookingApi.myAppointments(token)) {
                is ApiResponse.Success -> {
                    // For id 42 and results with ids 7 and 42, the second entry is picked; with no
                    // match, appointment becomes null and the error text is set.
                    val found = result.data.results.firstOrNull { it.id == id }
                    _state.update {
                        it.copy(
                            isLoading = false,
                            appointment = found,
                            errorMessage = if (found == null) "نوبت پیدا نشد" else null,
                        )
                    }
                }
                is ApiResponse.Error ->
                    _state.update { it.copy(isLoading = false, errorMessage = result.message) }
            }
        }
    }

    fun cancel() {
        val current = _state.value.appointment ?: return
        // Ignores calls while a cancel request is in flight.
        if (_state.value.cancelling) return
        viewModelScope.launch(dispatcher) {
            // With no token, the coroutine ends with no message and cancelling unchanged.
            val token = preferences.visitorToken.first() ?: return@launch
            _state.update { it.copy(cancelling = true) }
            when (val result = bookingApi.cancel(token, current.id)) {
                is ApiResponse.Success -> {
                    _messages.send(AppointmentsMessage.Info("نوبت لغو شد"))
                }
                is ApiResponse.Error -> {
                    // On error the flag is reset and the early return skips the reload.
                    _state.update { it.copy(cancelling = false) }
                    _messages.send(AppointmentsMessage.Error(result.message))
                    return@launch
                }
            }
            _state.update { it.copy(cancelling = false) }
            // load launches its own coroutine, so this returns at once and the screen shows
            // loading again.
            load(current.id) // refresh to the authoritative status
        }
    }
}
