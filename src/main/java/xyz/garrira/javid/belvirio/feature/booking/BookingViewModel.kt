/*
 * Runs the booking flow for one business. It loads the business, builds a seven-day strip and
 * fetches slots for the chosen day. When no visitor token is stored it signs the visitor in by
 * phone OTP or registration, then books the slot and handles payment. All screen data sits in one
 * MutableStateFlow of BookingState that is replaced by copy, while errors and payment URLs go out
 * once through a buffered channel exposed as messages. load must run first, because loadSlots,
 * addCustomService and confirm return early while business is null.
 */
package xyz.garrira.javid.belvirio.feature.booking

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus

import xyz.garrira.javid.belvirio.domain.model.business.Business
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.todayIn
import xyz.garrira.javid.belvirio.core.location.DriveEstimate
import xyz.garrira.javid.belvirio.core.location.driveEstimate
import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.core.ui.components.map.distanceKmTo
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.BookingApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BookRequestDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.BOOKING_SOURCE_APP
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.toDomain
import xyz.garrira.javid.belvirio.domain.BusinessRepository
import xyz.garrira.javid.belvirio.feature.auth.OTP_LENGTH

/** Seven calendar days: today + six. */
internal const val BOOKING_DAYS_AHEAD = 7

/**
 * Day strip starting at [start], each day's start taken in the system default time zone.
 * A day whose weekday is among the business's closedWeekdays is marked closed.
 */
internal fun bookingDays(
    business: Business,
    start: LocalDate
): List<BookingDay> {
    // The system default zone is read on each call, so startMillis for the same date shifts with
    // the device's time zone.
    val zone = TimeZone.currentSystemDefault()
    return (0 until BOOKING_DAYS_AHEAD).map { offset ->
        val date = start.plus(DatePeriod(days = offset))
        // isoDayNumber runs from 1 for Monday to 7 for Sunday, so subtracting 1 gives the 0..6
        // index matched against closedWeekdays; Sunday gives 7 - 1 = 6.
        val isoWeekday = date.dayOfWeek.isoDayNumber - 1 // 0 = Monday .. 6 = Sunday
        BookingDay(
            date = date,
            startMillis = date.atStartOfDayIn(zone).toEpochMilliseconds(),
            closed = isoWeekday in business.closedWeekdays
        )
    }
}

/**
 * Persian and Arabic-Indic digits -> ASCII digits; all other characters are kept as they are.
 */
internal fun String.normalizeDigits(): String =
    map { char ->
        when (char.code) {
            in 0x06F0..0x06F9 -> (char.code - 0x06F0 + '0'.code).toChar() // Persian ۰-۹
            in 0x0660..0x0669 -> (char.code - 0x0660 + '0'.code).toChar() // Arabic-Indic ٠-٩
            else -> char
        }
    }.joinToString("")

/**
 * The dispatcher and the today clock are constructor parameters, so the coroutines and the start
 * day of the strip can be swapped without changing the flow.
 */
class BookingViewModel(
    private val businessRepository: BusinessRepository,
    private val bookingApi: BookingApi,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val today: () -> LocalDate = {
        Clock.System.todayIn(TimeZone.currentSystemDefault())
    }
) : ViewModel() {
    private val _state = MutableStateFlow(BookingState())
    val state: StateFlow<BookingState> = _state.asStateFlow()
    // BUFFERED lets send return without waiting while the UI is not collecting, until the buffer
    // fills.
    private val _messages = Channel<BookingMessage>(Channel.BUFFERED)
    val messages: Flow<BookingMessage> = _messages.receiveAsFlow()
    // Each loadSlots cancels the previous job first, so a slower reply for an earlier day cannot
    // overwrite the slots of the day now selected.
    private var slotsJob: Job? = null
    // Set only by verifyOtp for a number that is not registered; register returns early while it
    // is null.
    private var registerToken: String? = null
    // Timestamp of a slot to preselect, with 0 meaning none; the first successful slot load resets
    // it to 0.
    private var pendingSlotAt: Long = 0

    fun load(businessId: Long, resumeAppointmentId: Long = 0, preDate: String = "", preSlotAt: Long = 0) {
        // Stored before the coroutine starts, so the loadSlots call at the end of load can match
        // against it.
        pendingSlotAt = preSlotAt
        viewModelScope.launch(dispatcher) {
            _state.update { it.copy(loading = true, errorMessage = null) }
            // On error the state keeps business null and shows the message, and neither slots nor
            // payment are loaded.
            val business = when (val response = businessRepository.getClientBusinessDetail(businessId)) {
                is ApiResponse.Success -> response.data.toDomain()
                is ApiResponse.Error -> {
                    _state.update { it.copy(loading = false, errorMessage = response.message) }
                    return@launch
                }
            }
            val days = buildDays(business)
            // preDate is compared with LocalDate.toString, the ISO yyyy-MM-dd form; an empty or
            // unmatched preDate gives -1.
            val preIndex = days.indexOfFirst { it.date.toString() == preDate }
            // Without a matching preDate the first open day is chosen; if all seven days are
            // closed, -1 is coerced to 0 and today is selected.
            val initialIndex = if (preIndex >= 0) preIndex else days.indexOfFirst { !it.closed }.coerceAtLeast(0)
            // paymentMethods takes the accepted list when present, otherwise wraps the single
            // paymentMethod, which gives an empty list when that is null too.
            _state.update {
                it.copy(
                    loading = false,
                    business = business,
                    step = if (business.offersServiceStep()) BookingStep.SERVICES else BookingStep.SLOT,
                    days = days,
                    selectedDay = initialIndex,
                    paymentMethods = business.acceptedPaymentMethods ?: listOfNotNull(business.paymentMethod),
                )
            }
            val token = preferences.visitorToken.first()
            // Resuming a held appointment needs both a positive id and a stored token; it goes to
            // payment and skips slot loading, otherwise slots load for the initial day.
            if (resumeAppointmentId > 0 && token != null) {
                _state.update { it.copy(appointmentId = resumeAppointmentId) }
                openPayment(token, resumeAppointmentId)
            } else {
                loadSlots()
            }
        }
    }

    private fun buildDays(business: Business): List<BookingDay> = bookingDays(business, today())

    // Adds the service when absent and removes it when present, so a second call undoes the first.
    fun toggleService(service: String) {
        _state.update {
            it.copy(
                selectedServices = if (service in it.selectedServices) it.selectedServices - service else it.selectedServices + service,
            )
        }
    }

    // Returns false when customServiceName rejects the input, the business is not loaded, or it
    // does not allow client services; a name already selected is not added twice but still returns
    // true.
    fun addCustomService(raw: String): Boolean {
        val name = customServiceName(raw) ?: return false
        val business = _state.value.business ?: return false
        if (!business.allowClientAddService) return false
        _state.update {
            if (name in it.selectedServices) it else it.copy(selectedServices = it.selectedServices + name)
        }
        return true
    }

    fun continueFromServices() = _state.update { it.copy(step = BookingStep.SLOT) }

    fun selectDay(index: Int) {
        val days = _state.value.days
        // An out-of-range index or the day already selected is ignored, so tapping the current day
        // does not refetch.
        if (index !in days.indices || index == _state.value.selectedDay) return
        // The slot is cleared because it belongs to the previous day's list.
        _state.update { it.copy(selectedDay = index, selectedSlot = null) }
        loadSlots()
    }

    private fun loadSlots() {
        val business = _state.value.business ?: return
        val day = _state.value.days.getOrNull(_state.value.selectedDay) ?: return
        slotsJob?.cancel()
        slotsJob = viewModelScope.launch(dispatcher) {
            // The old list is cleared and dayClosed first comes from the local strip until the
            // server answers.
            _state.update { it.copy(slots = emptyList(), slotsLoading = true, dayClosed = day.closed) }
            when (val response = bookingApi.availableSlots(business.id, day.date.toString())) {
                is ApiResponse.Success -> {
                    // A preselect needs both an exact timestamp match and an available slot; a
                    // taken slot is not selected.
                    val preselect = response.data.slots.firstOrNull {
                        it.available && it.timestamp == pendingSlotAt
                    }
                    // Reset after the first successful load, so later day changes do not reselect
                    // it; an error leaves it in place.
                    pendingSlotAt = 0
                    _state.update {
                        it.copy(
                            slots = response.data.slots,
                            slotsLoading = false,
                            dayClosed = day.closed || response.data.closed,
                            selectedSlot = preselect ?: it.selectedSlot,
                        )
                    }
                }
                is ApiResponse.Error -> {
                    // On failure the previous slot list is already empty, so the day shows no
                    // slots and the error goes out as a message.
                    _state.update { it.copy(slotsLoading = false) }
                    _messages.send(BookingMessage.Error(response.message))
                }
            }
        }
    }

    fun selectSlot(slot: TimeSlotDto) {
        // Unavailable slots are ignored, so selectedSlot only ever holds a slot that was
        // available.
        if (slot.available) _state.update { it.copy(selectedSlot = slot) }
    }

    fun continueFromSlot() {
        if (_state.value.selectedSlot == null) return
        viewModelScope.launch(dispatcher) {
            // A stored visitor token skips the OTP steps and goes straight to CONFIRM.
            val loggedIn = preferences.visitorToken.first() != null
            _state.update { it.copy(step = if (loggedIn) BookingStep.CONFIRM else BookingStep.PHONE) }
        }
    }

    fun setPhone(value: String) = _state.update {
        // Digits are normalised, everything else is dropped and the result is capped at 11;
        // "۰۹۱۲-۳۴۵ ۶۷۸۹" becomes "09123456789".
        it.copy(phone = value.normalizeDigits().filter(Char::isDigit).take(11))
    }

    fun setCode(value: String) = _state.update {
        it.copy(code = value.normalizeDigits().filter(Char::isDigit).take(OTP_LENGTH))
    }

    fun setName(value: String) = _state.update { it.copy(name = value.take(60)) }
    fun setDescription(value: String) = _state.update { it.copy(description = value.take(500)) }
    // Accepts 09 followed by nine digits, 11 in all, which is exactly the cap set by setPhone.
    fun isPhoneValid(): Boolean = _state.value.phone.matches(Regex("09\\d{9}"))

    fun sendOtp() {
        if (!isPhoneValid()) return
        busy {
            val phone = _state.value.phone
            when (val response = bookingApi.sendOtp(phone)) {
                is ApiResponse.Success -> _state.update { it.copy(step = BookingStep.CODE, code = "") }
                is ApiResponse.Error -> _messages.send(BookingMessage.Error(response.message))
            }
        }
    }

    fun verifyOtp() {
        val current = _state.value
        // At least four digits are required here, whatever OTP_LENGTH is.
        if (current.code.length < 4) return
        busy {
            when (val response = bookingApi.verifyOtp(current.phone, current.code)) {
                is ApiResponse.Success -> {
                    val token = response.data.token
                    // Only a registered number with a token signs in; otherwise the NAME step
                    // follows, and registerToken may be null, in which case register does nothing.
                    if (response.data.isRegistered && token != null) {
                        signedIn(token)
                    } else {
                        registerToken = response.data.registerToken
                        _state.update { it.copy(step = BookingStep.NAME) }
                    }
                }
                is ApiResponse.Error -> _messages.send(BookingMessage.Error(response.message))
            }
        }
    }

    fun register() {
        val current = _state.value
        val token = registerToken ?: return
        if (current.name.isBlank()) return
        busy {
            when (val response = bookingApi.register(current.phone, token, current.name.trim())) {
                is ApiResponse.Success -> signedIn(response.data.token)
                is ApiResponse.Error -> _messages.send(BookingMessage.Error(response.message))
            }
        }
    }

    private suspend fun signedIn(token: String) {
        // The token is stored before the step changes, so confirm can read it from preferences.
        preferences.setVisitorToken(token)
        _state.update { it.copy(step = BookingStep.CONFIRM) }
    }

    fun confirm() {
        val current = _state.value
        val business = current.business ?: return
        val slot = current.selectedSlot ?: return
        busy {
            // Without a stored token the flow returns to PHONE instead of booking.
            val token = preferences.visitorToken.first() ?: run {
                _state.update { it.copy(step = BookingStep.PHONE) }
                return@busy
            }
            val travel = travelFrom(business)
            // The duration is sent only when positive, the description only when not blank,
            // services as null when none are chosen, and the travel fields as null without a saved
            // location or business coordinates.
            val response = bookingApi.book(
                token,
                BookRequestDto(
                    business.id,
                    slot.timestamp,
                    BOOKING_SOURCE_APP,
                    business.defaultServiceDuration.takeIf { it > 0 },
                    current.description.trim().takeIf { it.isNotEmpty() },
                    current.selectedServices.ifEmpty { null },
                    travel?.first,
                    travel?.second?.minMinutes,
                    travel?.second?.maxMinutes,
                ),
            )
            when (response) {
                is ApiResponse.Success -> {
                    _state.update { it.copy(appointmentId = response.data.id) }
                    // The appointment id is stored first, so releaseHold and the pay methods can
                    // act on it even when payment is required.
                    if (response.data.requiresPayment) openPayment(token, response.data.id)
                    else _state.update { it.copy(step = BookingStep.DONE) }
                }
                is ApiResponse.Error -> {
                    // A 401 clears the stored token and restarts sign-in; a 409 returns to SLOT
                    // with the selection cleared and reloads slots; every error still sends its
                    // message.
                    if (response.code == 401) {
                        preferences.setVisitorToken(null)
                        _state.update { it.copy(step = BookingStep.PHONE) }
                    } else if (response.code == 409) {
                        _state.update { it.copy(step = BookingStep.SLOT, selectedSlot = null) }
                        loadSlots()
                    }
                    _messages.send(BookingMessage.Error(response.message))
                }
            }
        }
    }

    /** Distance (m) from the visitor's last saved location to the business, plus the drive window. */
    private suspend fun travelFrom(business: Business): Pair<Int, DriveEstimate>? {
        val location = preferences.lastLocation.first() ?: return null
        val businessLat = business.latitude ?: return null
        val businessLng = business.longitude ?: return null
        val distanceKm = GeoPoint(location.latitude, location.longitude).distanceKmTo(
            GeoPoint(businessLat, businessLng),
        )
        // Kilometres become whole metres by rounding, so 2.4567 km gives 2457.
        return (distanceKm * 1000).roundToInt() to driveEstimate(distanceKm)
    }

    private suspend fun openPayment(token: String, appointmentId: Long) {
        // A failed request or an unlisted id leaves dto null, and the flow still opens PAYMENT
        // with the fields it already has.
        val success = bookingApi.myAppointments(token) as? ApiResponse.Success
        val dto = success?.data?.results?.firstOrNull { it.id == appointmentId }
        // Payment opens only when the appointment is missing or its status is LOCKED; any other
        // status sends an error message and marks the flow completed.
        if (dto == null || dto.status == "LOCKED") {
            // appointmentAt comes from the server only when no slot was picked, as on the resume
            // path; card fields fall back to blank.
            _state.update {
                it.copy(
                    step = BookingStep.PAYMENT,
                    business = dto?.business?.let { b -> b.toDomain() } ?: it.business,
                    paymentMethods = dto?.business?.let { b -> b.acceptedPaymentMethods ?: listOfNotNull(b.paymentMethod) } ?: it.paymentMethods,
                    cardNumber = dto?.cardNumber ?: "",
                    cardOwnerName = dto?.cardOwnerName ?: "",
                    appointmentAt = if (it.selectedSlot == null) dto?.appointmentDate else null,
                )
            }
        } else {
            _messages.send(BookingMessage.Error("نوبت منتظر پرداخت نیست"))
            _state.update { it.copy(completed = true) }
        }
    }

    fun payOnline() = withAppointment { token, id ->
        when (val response = bookingApi.payOnline(token, id)) {
            is ApiResponse.Success -> {
                // The step becomes DONE before the payment URL is sent, so the screen has already
                // moved on when the URL opens.
                _state.update { it.copy(step = BookingStep.DONE, onlineStarted = true) }
                _messages.send(BookingMessage.OpenUrl(response.data.paymentUrl))
            }
            is ApiResponse.Error -> _messages.send(BookingMessage.Error(response.message))
        }
    }

    /**
     * With [receipt] image bytes the reference and the image go up in one upload; without a
     * receipt the reference alone is submitted. [BookingState.uploadProgress] follows the upload
     * fraction and is cleared once the upload ends.
     */
    fun payByCard(reference: String, receipt: ByteArray? = null) {
        if (!canSubmitCardPayment(reference, receipt != null)) return
        // Without a receipt the reference alone goes through submitPayment as a CARD payment.
        if (receipt == null) {
            submitPayment(method = "CARD", reference = reference.trim())
            return
        }
        withAppointment { token, id ->
            _state.update { it.copy(uploadProgress = 0f) }
            // The finally block clears uploadProgress even when the upload throws or the coroutine
            // is cancelled.
            val response = try {
                bookingApi.payWithReceipt(
                    token,
                    id,
                    reference.trim(),
                    receipt,
                    { fraction -> _state.update { s -> s.copy(uploadProgress = fraction) } },
                )
            } finally {
                _state.update { it.copy(uploadProgress = null) }
            }
            when (response) {
                is ApiResponse.Success -> _state.update { it.copy(step = BookingStep.DONE, cardPaid = true) }
                is ApiResponse.Error -> _messages.send(BookingMessage.Error(response.message))
            }
        }
    }

    /** Submits the reference of an online payment. */
    fun payByLink(reference: String) {
        // A blank reference is ignored, and the stored reference is trimmed.
        if (reference.isBlank()) return
        submitPayment(method = "ONLINE", reference = reference.trim())
    }

    /** Cancels the held appointment, if there is one, and finishes the flow. */
    fun releaseHold() {
        // The id is read before busy launches, so the appointment cancelled is the one held at the
        // time of the call.
        val id = _state.value.appointmentId
        busy {
            val token = preferences.visitorToken.first()
            // The cancel result is not checked; completed is set whether or not there was anything
            // to cancel.
            if (id != null && token != null) bookingApi.cancel(token, id)
            _state.update { it.copy(completed = true) }
        }
    }

    // Cash sends an empty reference, and submitPayment then leaves cardPaid false.
    fun payCash() = submitPayment(method = "CASH", reference = "")

    private fun submitPayment(method: String, reference: String) {
        withAppointment { token, id ->
            when (val response = bookingApi.pay(token, id, method, reference)) {
                is ApiResponse.Success -> _state.update { it.copy(step = BookingStep.DONE, cardPaid = method != "CASH") }
                is ApiResponse.Error -> _messages.send(BookingMessage.Error(response.message))
            }
        }
    }

    private fun withAppointment(block: suspend (String, Long) -> Unit) {
        // Nothing runs without an appointment id; without a token the busy block ends early, but
        // the busy flag is still set and cleared.
        val id = _state.value.appointmentId ?: return
        busy {
            block(preferences.visitorToken.first() ?: return@busy, id)
        }
    }

    /**
     * Walks back one step and returns `false` where there is no previous step
     * (and on completion), where the host may leave.
     */
    fun back(): Boolean {
        val previous = when (_state.value.step) {
            BookingStep.SERVICES, BookingStep.PAYMENT, BookingStep.DONE -> null
            // SLOT goes back to SERVICES only when the business offers that step, otherwise back
            // returns false.
            BookingStep.SLOT -> _state.value.business?.takeIf { it.offersServiceStep() }?.let { BookingStep.SERVICES }
            BookingStep.PHONE, BookingStep.CONFIRM -> BookingStep.SLOT
            BookingStep.CODE -> BookingStep.PHONE
            BookingStep.NAME -> BookingStep.CODE
        } ?: return false
        _state.update { it.copy(step = previous) }
        return true
    }

    private fun busy(block: suspend () -> Unit) {
        // A call made while busy is true is dropped rather than queued.
        if (_state.value.busy) return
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
