/*
 * Drives a phone login wizard held in one LoginState flow: sendCode moves from PHONE to CODE and
 * starts a resend countdown, verifyCode either signs in or moves to NAME with a stored
 * registration ticket, and register finishes sign-up. Each network call runs through busy, and
 * sendCode, verifyCode and register return early while the busy flag is set. With the default
 * immediate main dispatcher, a call from the main thread sets that flag before launch returns. API
 * errors go out through a buffered channel. Signing in stores the token in preferences and raises
 * the signedIn flag.
 */
package xyz.garrira.javid.belvirio.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.BookingApi
import xyz.garrira.javid.belvirio.feature.booking.normalizeDigits

// Seconds to wait before the code may be resent.
const val RESEND_AFTER_SECONDS = 120

const val OTP_LENGTH = 6 // on-the-wire OTP length (six separate cells in the UI)

private const val NAME_MAX = 50

/**
 * Three-step phone login. Once the OTP checks out, the API either
 * signs the visitor straight in or asks for a name to finish registration.
 */
class LoginViewModel(
    private val api: BookingApi,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginState())
    val state = _state.asStateFlow()

    /**
     * receiveAsFlow hands each message to a single collector once, unlike the state flow; send
     * only waits for a collector after the buffer fills.
     */
    private val _errors = Channel<String>(Channel.BUFFERED)
    val errors = _errors.receiveAsFlow()

    /** The ticket issued by verifyOtp when the phone has no account yet. */
    private var registerToken: String? = null

    /**
     * Kept so that a new countdown or a sign-in cancels the running one, rather than two timers
     * writing resendIn.
     */
    private var countdown: Job? = null

    /**
     * The whole string must be 11 digits starting with 09, e.g. "09123456789"; setPhone caps input
     * at 11 digits.
     */
    val isPhoneValid: Boolean
        get() = _state.value.phone.matches(Regex("""09\d{9}"""))

    fun setPhone(value: String) {
        // Separators such as spaces or dashes are dropped before the cap, so "0912 345 6789" is
        // stored as "09123456789".
        val digits = value.normalizeDigits().filter(Char::isDigit).take(11)
        _state.update { it.copy(phone = digits) }
    }

    fun setName(value: String) {
        _state.update { it.copy(name = value.take(NAME_MAX)) }
    }

    fun setCode(value: String) {
        val digits = value.normalizeDigits().filter(Char::isDigit).take(OTP_LENGTH)
        _state.update { it.copy(code = digits) }
        // Entering the sixth digit submits the code without a button press, unless a request is
        // already running.
        if (digits.length == OTP_LENGTH && !_state.value.busy) verifyCode()
    }

    fun sendCode() {
        if (!isPhoneValid || _state.value.busy) return
        busy {
            when (val response = api.sendOtp(_state.value.phone)) {
                is ApiResponse.Success -> {
                    // Clears any code left from an earlier attempt, so a fresh six-digit entry is
                    // needed.
                    _state.update { it.copy(step = LoginStep.CODE, code = "") }
                    startCountdown()
                }
                is ApiResponse.Error -> _errors.send(response.message)
            }
        }
    }

    fun resend() {
        // Resending is only allowed once the timer has run out.
        if (_state.value.resendIn > 0) return
        // Goes through sendCode, so the phone and busy checks still apply and a success restarts
        // the countdown.
        sendCode()
    }

    fun verifyCode() {
        // The snapshot keeps the checked phone and code the same as those sent, even if the user
        // types during the request.
        val current = _state.value
        if (current.code.length < OTP_LENGTH || current.busy) return
        busy {
            when (val response = api.verifyOtp(current.phone, current.code)) {
                is ApiResponse.Success -> {
                    val token = response.data.token
                    // Signs in only when the account is registered and a token came back; any
                    // other result goes to the NAME step.
                    if (response.data.isRegistered && token != null) signedIn(token)
                    else {
                        // If this is null, register returns without calling the API.
                        registerToken = response.data.registerToken
                        _state.update { it.copy(step = LoginStep.NAME) }
                    }
                }
                is ApiResponse.Error -> {
                    // Emptying the code clears the cells, so typing six digits again submits
                    // another attempt.
                    _state.update { it.copy(code = "") }
                    _errors.send(response.message)
                }
            }
        }
    }

    fun register() {
        val current = _state.value
        val ticket = registerToken
        if (ticket == null || current.name.isBlank() || current.busy) return
        busy {
            when (val response = api.register(current.phone, ticket, current.name.trim())) {
                is ApiResponse.Success -> signedIn(response.data.token)
                is ApiResponse.Error -> _errors.send(response.message)
            }
        }
    }

    /** Steps the wizard back; returns false when there's nowhere to go. */
    fun back(): Boolean {
        // While a request runs, returning true keeps the host from leaving but changes nothing.
        if (_state.value.busy) return true
        return when (_state.value.step) {
            LoginStep.PHONE -> false
            LoginStep.CODE -> {
                _state.update { it.copy(step = LoginStep.PHONE, code = "") }
                true
            }
            LoginStep.NAME -> {
                _state.update { it.copy(step = LoginStep.CODE, code = "") }
                true
            }
        }
    }

    private suspend fun signedIn(token: String) {
        // The token is stored before signedIn is raised, so the host reacts only after it is
        // saved.
        preferences.setVisitorToken(token)
        countdown?.cancel()
        _state.update { it.copy(signedIn = true) }
    }

    private fun startCountdown() {
        countdown?.cancel()
        countdown = viewModelScope.launch(dispatcher) {
            // Publishes 120 down to 0: 121 updates with one-second pauses between them, ending at
            // 0, which lets resend proceed.
            var seconds = RESEND_AFTER_SECONDS
            while (seconds >= 0) {
                _state.update { it.copy(resendIn = seconds) }
                if (seconds > 0) delay(1_000)
                seconds--
            }
        }
    }

    /**
     * The finally block clears busy even when block throws or the scope is cancelled.
     */
    private fun busy(block: suspend () -> Unit) {
        viewModelScope.launch(dispatcher) {
            _state.update { it.copy(busy = true) }
            try {
                block()
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }
}
