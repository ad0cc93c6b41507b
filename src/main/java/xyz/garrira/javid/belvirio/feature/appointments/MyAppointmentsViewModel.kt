/*
 * Backs an appointments screen: it loads the signed-in visitor's appointments into a StateFlow,
 * runs cancel and payment actions against the booking API, and sends one-off messages through a
 * buffered channel. Every cancel or payment action goes through act, which reads the stored
 * visitor token and allows only one action at a time through busyId. Cancel and recorded payments
 * call refresh on success to reload the list. A 401 while loading clears the stored token and
 * resets the state to signed-out. Top-level helpers label status strings and decide whether card
 * or cash payment is offered for an appointment.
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
import xyz.garrira.javid.belvirio.feature.booking.canSubmitCardPayment
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.ClientAppointmentDto

class MyAppointmentsViewModel(
    private val bookingApi: BookingApi,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {

    private val _state = MutableStateFlow(MyAppointmentsState())
    val state: StateFlow<MyAppointmentsState> = _state.asStateFlow()

    /**
     * With a buffered channel, send suspends only when the buffer is full. receiveAsFlow hands
     * each message to a single collector, so a message is shown once and is not replayed to a
     * later collector.
     */
    private val _messages = Channel<AppointmentsMessage>(Channel.BUFFERED)
    val messages: Flow<AppointmentsMessage> = _messages.receiveAsFlow()

    fun refresh() {
        viewModelScope.launch(dispatcher) {
            // first() takes the token once per refresh instead of observing later changes.
            val token = preferences.visitorToken.first()
            if (token == null) {
                // Replacing the whole state, rather than copying it, also drops any earlier
                // appointments and error.
                _state.update { MyAppointmentsState(isSignedIn = false) }
                return@launch
            }
            // Clears an earlier error so it does not stay visible during the new load.
            _state.update { it.copy(isSignedIn = true, isLoading = true, errorMessage = null) }
            when (val result = bookingApi.myAppointments(token)) {
                is ApiResponse.Success -> _state.update {
                    it.copy(isLoading = false, appointments = result.data.results)
                }
                is ApiResponse.Error -> if (result.code == 401) {
                    preferences.setVisitorToken(null)
                    _state.update { MyAppointmentsState(isSignedIn = false) }
                } else {
                    // Keeps the previously loaded appointments on screen next to the error.
                    _state.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    fun cancel(id: Long) = act(id) { token ->
        when (val result = bookingApi.cancel(token, id)) {
            is ApiResponse.Success -> {
                _messages.send(AppointmentsMessage.Info("نوبت لغو شد"))
                // refresh launches its own coroutine and ignores busyId, so the reload runs even
                // though act has not yet cleared busyId.
                refresh()
            }
            is ApiResponse.Error -> _messages.send(AppointmentsMessage.Error(result.message))
        }
    }

    /**
     * No refresh follows: the collector opens the returned payment URL, and the appointment status
     * only updates on a later refresh.
     */
    fun payOnline(id: Long) = act(id) { token ->
        when (val result = bookingApi.payOnline(token, id)) {
            is ApiResponse.Success -> _messages.send(
                AppointmentsMessage.OpenUrl(result.data.paymentUrl),
            )
            is ApiResponse.Error -> _messages.send(AppointmentsMessage.Error(result.message))
        }
    }

    /**
     * Card payment. With a receipt the visitor's [reference] + [receipt] are
     * uploaded with progress reporting; without one the reference alone is
     * submitted as a card payment.
     */
    fun payByCard(id: Long, reference: String, receipt: ByteArray? = null) {
        // Returns before busyId is set and sends no message when the check fails.
        if (!canSubmitCardPayment(reference, receipt != null)) return
        if (receipt == null) {
            // Without a receipt, the generic pay endpoint is used with method CARD and the trimmed
            // reference.
            submitPayment(
                id,
                "CARD",
                reference.trim(),
                CARD_DONE,
            )
            return
        }
        act(id) { token ->
            _state.update { it.copy(uploadProgress = 0f) }
            // The finally resets uploadProgress to null even when the upload throws, so the
            // progress indicator never stays stuck. The exception still reaches act's finally.
            val result = try {
                bookingApi.payWithReceipt(token, id, reference.trim(), receipt) { fraction ->
                    _state.update { it.copy(uploadProgress = fraction) }
                }
            } finally {
                _state.update { it.copy(uploadProgress = null) }
            }
            when (result) {
                is ApiResponse.Success -> {
                    _messages.send(
                        AppointmentsMessage.Info(CARD_DONE),
                    )
                    refresh()
                }
                is ApiResponse.Error -> _messages.send(AppointmentsMessage.Error(result.message))
            }
        }
    }

    /** Records an in-person cash payment. */
    fun payCash(id: Long) {
        // Cash sends an empty reference string.
        submitPayment(id, "CASH", "", "پرداخت حضوری ثبت شد")
    }

    /**
     * Shared path for non-upload payments: the same success and error messages as the other
     * actions, and a refresh on success.
     */
    private fun submitPayment(
        id: Long,
        method: String,
        reference: String,
        doneText: String,
    ) = act(id) { token ->
        when (val result = bookingApi.pay(token, id, method, reference)) {
            is ApiResponse.Success -> {
                _messages.send(AppointmentsMessage.Info(doneText))
                refresh()
            }
            is ApiResponse.Error -> _messages.send(AppointmentsMessage.Error(result.message))
        }
    }

    /**
     * busyId is not reset here, so an action already running finishes under the old token it read.
     */
    fun signOut() {
        viewModelScope.launch(dispatcher) {
            preferences.setVisitorToken(null)
            _state.update { MyAppointmentsState(isSignedIn = false) }
        }
    }

    /**
     * Single-flight guard: while busyId is non-null, any new action is dropped without a message.
     * The finally clears busyId whether the block succeeds, throws or finds no token.
     */
    private fun act(
        id: Long,
        block: suspend (token: String) -> Unit,
    ) {
        if (_state.value.busyId != null) return
        // Set before the token is read, so a second tap in the meantime is dropped too.
        _state.update { it.copy(busyId = id) }
        viewModelScope.launch(dispatcher) {
            try {
                // With no stored token the action ends silently; finally clears busyId.
                val token = preferences.visitorToken.first() ?: return@launch
                block(token)
            } finally {
                // Without this, one failed call would leave busyId set and block every later
                // action.
                _state.update { it.copy(busyId = null) }
            }
        }
    }
}

/**
 * The same confirmation text is used by both the reference-only and the receipt-upload card paths.
 */
private const val CARD_DONE = "واریز ثبت شد؛ با تایید مرکز قطعی می\u200cشود"

// وضعیت‌هایی که موعد در آن‌ها هنوز قابل لغو است.
val CANCELLABLE_STATUSES =
    setOf("LOCKED", "PENDING_APPROVAL", "PENDING_VERIFICATION", "WAITING", "CONFIRMED")

/** برچسب فارسی یک `QueueStatus` برای کارت موعد (رشتهٔ ناشناخته را خام برمی‌گرداند). */
fun statusLabel(status: String): String = when (status) {
    "LOCKED" -> "در انتظار پرداخت بیعانه"
    "PENDING_APPROVAL" -> "در انتظار تایید مرکز"
    "PENDING_VERIFICATION" -> "در انتظار تایید واریز"
    "WAITING" -> "در صف"
    "CONFIRMED" -> "تایید شده"
    "IN_PROGRESS" -> "در حال انجام"
    "COMPLETED" -> "انجام شده"
    "NO_SHOW" -> "غیبت"
    "CANCELLED" -> "لغو شده"
    else -> status
}

/**
 * A non-null acceptedPaymentMethods wins even when it is empty. Otherwise the single paymentMethod
 * is wrapped in a list. For example, null and "CASH" give ["CASH"], and null and null give an
 * empty list, which disables both payment options.
 */
private fun ClientAppointmentDto.acceptedMethods(): List<String> =
    business.acceptedPaymentMethods ?: listOfNotNull(business.paymentMethod)

/** «واریز کارتی و ثبت فیش» شرط دارد: LOCKED + CARD جزو روش‌های پذیرفته‌شده + شمارهٔ کارت غیرخالی. */
fun ClientAppointmentDto.canPayByCard(): Boolean =
    status == "LOCKED" &&
        acceptedMethods().contains("CARD") &&
        !cardNumber.isNullOrBlank()

/** «پرداخت نقدی» فقط وقتی LOCKED + CASH پذیرفته باشد. */
fun ClientAppointmentDto.canPayCash(): Boolean =
    status == "LOCKED" && acceptedMethods().contains("CASH")
