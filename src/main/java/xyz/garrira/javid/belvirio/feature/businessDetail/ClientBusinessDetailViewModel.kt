/*
 * Keeps the business detail screen state in one StateFlow and sends one-off success and error
 * texts through a buffered channel. load stores the business ID, starts collectors for the saved
 * IDs and the sign-in state, and then fetches the business. The first successful fetch of a
 * business that can book online builds the booking days and loads the slots of the first open day.
 * Day and slot selection, follow, save, booking requests and reports all act on the stored ID.
 * Each new slot fetch cancels the previous one and is tracked in slotsJob.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

import xyz.garrira.javid.belvirio.core.network.ApiResponse
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.BookingApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.toDomain
import xyz.garrira.javid.belvirio.domain.BusinessRepository
import xyz.garrira.javid.belvirio.feature.booking.bookingDays
import xyz.garrira.javid.belvirio.feature.discovery.canBookOnline

/** Reasons a client can pick when reporting a business. */
val reportReasons = listOf(
    "MISLEADING" to "اطلاعات نادرست یا قدیمی (آدرس، تلفن، بیمه)",
    "IMPERSONATION" to "مرکز مال من است و بدون اجازه ثبت شده",
    "INAPPROPRIATE" to "محتوای نامناسب",
    "OTHER" to "سایر",
)

/**
 * Backs the client business detail screen: the business itself, its saved and
 * follow state, online booking requests, reports and the bookable days and slots.
 */
class ClientBusinessDetailViewModel(
    private val businessRepository: BusinessRepository,
    private val preferences: ClientPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val bookingApi: BookingApi? = null,
    private val today: () -> LocalDate = {
        Clock.System.todayIn(TimeZone.currentSystemDefault())
    },
) : ViewModel() {
    // Every change goes through update with a copy, so fields the change does not touch keep their
    // current values.
    private val _state = MutableStateFlow(ClientBusinessDetailState())
    val state: StateFlow<ClientBusinessDetailState> = _state.asStateFlow()

    // receiveAsFlow hands each message to one collector only, and BUFFERED lets send return
    // without waiting while no one is collecting.
    private val _messages = Channel<DetailMessage>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    // Stays 0 until load runs. refresh treats 0 as "nothing loaded yet".
    private var businessId = 0L
    // Holds the latest slot fetch so that loadSlots can cancel it and refresh can wait for it.
    private var slotsJob: Job? = null

    // Each call launches two collectors that run until viewModelScope is cleared, so a second call
    // adds duplicate collectors.
    fun load(id: Long) {
        businessId = id
        viewModelScope.launch(dispatcher) {
            // Also picks up the changes made by toggleSaved, which only writes to preferences.
            preferences.savedBusinessIds.collect { savedIds ->
                _state.update { it.copy(isSaved = id in savedIds) }
            }
        }
        viewModelScope.launch(dispatcher) {
            // The first value is only the starting sign-in state, and reload at the end of load
            // already covers it. distinctUntilChanged means a token swap that keeps the user
            // signed in does not trigger a reload.
            var firstEmission = true
            preferences.visitorToken
                .map { it != null }
                .distinctUntilChanged()
                .collect { signedIn ->
                    _state.update { it.copy(isSignedIn = signedIn) }
                    if (!firstEmission) reload()
                    firstEmission = false
                }
        }
        reload()
    }

    fun reload() {
        viewModelScope.launch(dispatcher) {
            // Clears any earlier error, so a failed load can be retried by calling reload again.
            _state.update { it.copy(isLoading = true, error = null) }
            when (val response = businessRepository.getClientBusinessDetail(businessId)) {
                is ApiResponse.Success -> {
                    val business = response.data.toDomain()
                    // Days are built only once, so a later reload, for example after signing in,
                    // keeps the day the user picked. If the business cannot book online, days
                    // stays empty and every reload checks again.
                    val firstLoad = _state.value.days.isEmpty()
                    _state.update {
                        it.copy(
                            isLoading = false,
                            business = business,
                            onlineBookingRequestsCount = business.onlineBookingRequestsCount,
                            followersCount = business.followersCount,
                            isFollowing = business.isFollowing ?: false,
                        )
                    }
                    if (firstLoad && business.canBookOnline && bookingApi != null) {
                        val days = bookingDays(business, today())
                        // Picks the first day that is not closed. For closed, closed, open this
                        // gives 2. If every day is closed, indexOfFirst returns -1 and
                        // coerceAtLeast turns it into 0.
                        val firstOpen = days.indexOfFirst { !it.closed }.coerceAtLeast(0)
                        _state.update { it.copy(days = days, selectedDay = firstOpen) }
                        loadSlots()
                    }
                }
                is ApiResponse.Error ->
                    _state.update { it.copy(isLoading = false, error = response.message) }
            }
        }
    }

    /** Pull-to-refresh: re-fetches the business, then reloads the slots of the selected day. */
    fun refresh() {
        // Drops a pull while another refresh is still running.
        if (_state.value.isRefreshing) return
        if (businessId == 0L) return
        viewModelScope.launch(dispatcher) {
            _state.update { it.copy(isRefreshing = true) }
            // On error the current business stays on screen and only a message is sent. Unlike
            // reload, a null isFollowing keeps the current value instead of false.
            when (val response = businessRepository.getClientBusinessDetail(businessId)) {
                is ApiResponse.Success -> {
                    val business = response.data.toDomain()
                    _state.update {
                        it.copy(
                            business = business,
                            onlineBookingRequestsCount = business.onlineBookingRequestsCount,
                            followersCount = business.followersCount,
                            isFollowing = business.isFollowing ?: it.isFollowing,
                        )
                    }
                }
                is ApiResponse.Error -> _messages.send(DetailMessage.Error(response.message))
            }
            // join waits for the fetch just started, so the refresh indicator stays on until the
            // slots arrive. When loadSlots returns early, join only waits for whatever job
            // slotsJob already holds, if any.
            loadSlots()
            slotsJob?.join()
            _state.update { it.copy(isRefreshing = false) }
        }
    }

    fun selectDay(index: Int) {
        // Ignores indexes outside days and taps on the current day, so neither case refetches. The
        // slot is cleared because it belonged to the old day.
        if (index !in _state.value.days.indices || index == _state.value.selectedDay) return
        _state.update { it.copy(selectedDay = index, selectedSlot = null) }
        loadSlots()
    }

    fun selectSlot(slot: TimeSlotDto) {
        // Unavailable slots cannot be picked. Tapping the selected slot again deselects it.
        if (!slot.available) return
        _state.update {
            it.copy(selectedSlot = if (it.selectedSlot == slot) null else slot)
        }
    }

    private fun loadSlots() {
        // Without a bookingApi no slots are ever loaded.
        val api = bookingApi ?: return
        // Returns when days has not been built or the index is out of range.
        val day = _state.value.days.getOrNull(_state.value.selectedDay) ?: return
        // Cancels the earlier fetch so that a late answer for a previously selected day cannot
        // overwrite the slots of the new one.
        slotsJob?.cancel()
        // A closed day needs no request and just shows an empty list.
        if (day.closed) {
            _state.update { it.copy(slots = emptyList(), isLoadingSlots = false) }
            return
        }
        slotsJob = viewModelScope.launch(dispatcher) {
            // Old slots are cleared at once so that the previous day's times are not shown while
            // loading.
            _state.update { it.copy(slots = emptyList(), isLoadingSlots = true) }
            val slots = when (val response =
                api.availableSlots(businessId, day.date.toString())) {
                is ApiResponse.Success -> response.data?.slots.orEmpty()
                is ApiResponse.Error -> emptyList()
            }
            _state.update { it.copy(slots = slots, isLoadingSlots = false) }
        }
    }

    fun toggleFollow(onNeedsSignIn: () -> Unit) {
        val before = _state.value
        if (before.followBusy) return
        // Set before the token is read, so a second tap in the meantime is dropped.
        _state.update { it.copy(followBusy = true) }
        viewModelScope.launch(dispatcher) {
            // Reads the current token once instead of collecting the flow.
            val token = preferences.visitorToken.first()
            if (token == null) {
                _state.update { it.copy(followBusy = false) }
                _messages.send(DetailMessage.Error("برای دنبال کردن، وارد حساب شوید"))
                onNeedsSignIn()
                return@launch
            }
            // Optimistic change before the request. With 10 followers, following gives 11;
            // unfollowing at 0 stays 0 because of coerceAtLeast.
            _state.update {
                it.copy(
                    isFollowing = !before.isFollowing,
                    followersCount =
                        (it.followersCount + if (before.isFollowing) -1 else 1).coerceAtLeast(0),
                    followBusy = true,
                )
            }
            // Asks for the opposite of the state captured at the tap, not of the optimistic value.
            when (val response =
                businessRepository.setFollowing(token, businessId, !before.isFollowing)) {
                is ApiResponse.Success -> _state.update {
                    // The server's flag and count replace the optimistic guess.
                    it.copy(
                        isFollowing = response.data.isFollowing,
                        followersCount = response.data.followersCount,
                        followBusy = false,
                    )
                }
                is ApiResponse.Error -> {
                    // Restores the snapshot taken before the tap, undoing the optimistic change.
                    _state.update {
                        it.copy(
                            isFollowing = before.isFollowing,
                            followersCount = before.followersCount,
                            followBusy = false,
                        )
                    }
                    _messages.send(DetailMessage.Error(response.message))
                }
            }
        }
    }

    // isSaved is not set here. It changes when the savedBusinessIds collector started in load sees
    // the new set.
    fun toggleSaved() {
        viewModelScope.launch(dispatcher) {
            preferences.toggleSavedBusiness(businessId)
        }
    }

    fun requestOnlineBooking(onNeedsSignIn: () -> Unit = {}) {
        // hasRequestedBooking is never reset here, so after one success every later call is
        // ignored.
        if (_state.value.isRequestingBooking || _state.value.hasRequestedBooking) return
        viewModelScope.launch(dispatcher) {
            // The sign-in check comes before isRequestingBooking is set. While the token is being
            // read, a second call can pass the guard above.
            val token = preferences.visitorToken.first()
            if (token == null) {
                _messages.send(DetailMessage.Error("برای درخواست نوبت آنلاین، وارد حساب شوید"))
                onNeedsSignIn()
                return@launch
            }
            _state.update { it.copy(isRequestingBooking = true) }
            when (val response = businessRepository.requestOnlineBooking(businessId)) {
                is ApiResponse.Success -> {
                    _state.update {
                        it.copy(
                            onlineBookingRequestsCount = response.data.onlineBookingRequestsCount,
                            hasRequestedBooking = true,
                            isRequestingBooking = false,
                        )
                    }
                    // Both outcomes mark the request as made; alreadyRequested only picks which
                    // text is sent.
                    _messages.send(
                        DetailMessage.Success(
                            if (response.data.alreadyRequested)
                                "درخواست شما قبلاً ثبت شده بود"
                            else
                                "درخواست ثبت شد؛ به مرکز اطلاع می\u200cدهیم",
                        ),
                    )
                }
                is ApiResponse.Error -> {
                    _state.update { it.copy(isRequestingBooking = false) }
                    _messages.send(DetailMessage.Error(response.message))
                }
            }
        }
    }

    // No sign-in check here. onDone runs only on success, and isReporting is reset after either
    // outcome.
    fun report(reason: String, detail: String, onDone: () -> Unit) {
        viewModelScope.launch(dispatcher) {
            _state.update { it.copy(isReporting = true) }
            when (val response = businessRepository.reportBusiness(businessId, reason, detail)) {
                is ApiResponse.Success -> {
                    _messages.send(DetailMessage.Success("گزارش ثبت شد؛ بررسی می\u200cکنیم"))
                    onDone()
                }
                is ApiResponse.Error -> _messages.send(DetailMessage.Error(response.message))
            }
            _state.update { it.copy(isReporting = false) }
        }
    }
}
