/*
 * Keeps the visitor profile screen's state. Whenever a token appears in preferences, it loads the
 * current profile, the appointment count and the following count, and it resets the state when the
 * token goes away. State is exposed as a StateFlow of ProfileState. One-shot messages go through a
 * buffered channel read with receiveAsFlow, so each message reaches a single collector and is not
 * replayed. Saving name and bio, uploading an avatar and removing it each get the token through
 * withToken, set a busy flag, call ProfileApi and, on success, replace me with the profile the
 * server returns.
 */
package xyz.garrira.javid.belvirio.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.BookingApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.profile.BIO_MAX_LENGTH
import xyz.garrira.javid.belvirio.data.remoteDataSource.profile.ProfileApi
import xyz.garrira.javid.belvirio.domain.BusinessRepository

/**
 * When businessRepository is null, followingCount is never written and keeps its ProfileState
 * default.
 */
class ProfileViewModel(
    private val api: ProfileApi,
    private val bookingApi: BookingApi,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val businessRepository: BusinessRepository? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(ProfileState())
    val state: StateFlow<ProfileState> = _state.asStateFlow()

    /**
     * BUFFERED lets send return without waiting for a collector until the buffer fills.
     */
    private val _messages = Channel<ProfileMessage>(Channel.BUFFERED)
    val messages: Flow<ProfileMessage> = _messages.receiveAsFlow()

    init {
        // Watch the token; (re)load when signed in, clear when signed out.
        viewModelScope.launch(dispatcher) {
            // distinctUntilChanged stops a repeated identical token from triggering a second load.
            preferences.visitorToken.distinctUntilChanged().collect { token ->
                if (token == null) {
                    // savedCount is carried over because the saved-ids collector below emits only
                    // when that set changes, so a full reset would lose the count.
                    _state.update { ProfileState(savedCount = it.savedCount) }
                } else {
                    _state.update { it.copy(signedIn = true, isMeLoading = true) }
                    load(token)
                }
            }
        }
        // Saved count tracks the preference set.
        viewModelScope.launch(dispatcher) {
            preferences.savedBusinessIds.collect { ids ->
                _state.update { it.copy(savedCount = ids.size) }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch(dispatcher) {
            // A refresh while signed out does nothing.
            val token = preferences.visitorToken.first() ?: return@launch
            load(token)
        }
    }

    private suspend fun load(token: String) {
        // The spinner shows only when no profile is loaded yet, so a refresh keeps the old data on
        // screen; on error, me keeps its previous value.
        _state.update { it.copy(isMeLoading = it.me == null) }
        when (val response = api.me(token)) {
            is ApiResponse.Success -> _state.update { it.copy(me = response.data, isMeLoading = false) }
            is ApiResponse.Error -> _state.update { it.copy(isMeLoading = false) }
        }
        // Appointments count — best effort.
        (bookingApi.myAppointments(token) as? ApiResponse.Success)?.data?.results?.size?.let { count ->
            _state.update { it.copy(appointmentCount = count) }
        }
        // How many businesses the visitor follows.
        (businessRepository?.getFollowing(token) as? ApiResponse.Success)?.data?.let { page ->
            _state.update { it.copy(followingCount = page.count) }
        }
    }

    fun save(name: String, bio: String, onDone: () -> Unit) {
        // Whitespace runs collapse to one space, so "  Ann   Lee " becomes "Ann Lee", with a
        // length of 7.
        val cleanName = name.trim().replace(Regex("\\s+"), " ")
        val cleanBio = bio.trim()
        // length counts UTF-16 units, so a name of one supplementary character passes as length 2.
        if (cleanName.length < 2) {
            viewModelScope.launch { _messages.send(ProfileMessage.Error("\u0646\u0627\u0645 \u0628\u0627\u06cc\u062f \u062f\u0633\u062a\u200c\u06a9\u0645 \u062f\u0648 \u062d\u0631\u0641 \u0628\u0627\u0634\u062f")) }
            return
        }
        if (cleanBio.length > BIO_MAX_LENGTH) {
            viewModelScope.launch { _messages.send(ProfileMessage.Error("\u062f\u0631\u0628\u0627\u0631\u0647 \u0645\u0646 \u062d\u062f\u0627\u06a9\u062b\u0631 150 \u062d\u0631\u0641 \u0627\u0633\u062a")) }
            return
        }
        val current = _state.value.me
        // When nothing changed, onDone runs with no network call; this shortcut is skipped while
        // me is still null.
        if (current != null && cleanName == current.fullName && cleanBio == current.bio) {
            onDone()
            return
        }
        // If no token is stored, withToken returns without running the block, so onDone is never
        // called.
        withToken { token ->
            _state.update { it.copy(isSaving = true) }
            when (val response = api.update(token, cleanName, cleanBio)) {
                is ApiResponse.Success -> {
                    _state.update { it.copy(isSaving = false, me = response.data) }
                    _messages.send(ProfileMessage.Success("\u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u0634\u0645\u0627 \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f"))
                    // onDone runs only after a successful save, so on error the editor stays open
                    // with the message shown.
                    onDone()
                }
                is ApiResponse.Error -> {
                    _state.update { it.copy(isSaving = false) }
                    _messages.send(ProfileMessage.Error(response.message))
                }
            }
        }
    }

    fun setPhoto(jpeg: ByteArray) {
        withToken { token ->
            _state.update { it.copy(isUploadingPhoto = true) }
            // The uploaded bytes are passed unchanged; the returned profile replaces me so the new
            // avatar shows.
            when (val response = api.uploadAvatar(token, jpeg)) {
                is ApiResponse.Success -> _state.update { it.copy(isUploadingPhoto = false, me = response.data) }
                is ApiResponse.Error -> {
                    _state.update { it.copy(isUploadingPhoto = false) }
                    _messages.send(ProfileMessage.Error(response.message))
                }
            }
        }
    }

    fun removePhoto() {
        withToken { token ->
            _state.update { it.copy(isUploadingPhoto = true) }
            // Shares isUploadingPhoto with upload, so one flag covers both photo actions.
            when (val response = api.deleteAvatar(token)) {
                is ApiResponse.Success -> _state.update { it.copy(isUploadingPhoto = false, me = response.data) }
                is ApiResponse.Error -> {
                    _state.update { it.copy(isUploadingPhoto = false) }
                    _messages.send(ProfileMessage.Error(response.message))
                }
            }
        }
    }

    fun signOut() {
        viewModelScope.launch(dispatcher) {
            // The token flow's collector resets the state.
            preferences.setVisitorToken(null)
        }
    }

    /**
     * The token is read once when the block starts; the block runs in viewModelScope, so it is
     * cancelled when the ViewModel is cleared.
     */
    private fun withToken(block: suspend (String) -> Unit) {
        viewModelScope.launch(dispatcher) {
            val token = preferences.visitorToken.first() ?: return@launch
            block(token)
        }
    }
}
