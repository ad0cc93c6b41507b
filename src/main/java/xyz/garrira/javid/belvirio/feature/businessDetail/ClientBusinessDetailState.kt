/*
 * Immutable snapshot of the business detail screen, replaced through copy by the view model. The
 * defaults describe a screen that is still loading, with no business, no booking days and nothing
 * selected.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.booking.BookingDay

/**
 * selectedDay is an index into days, and selectedSlot is either null or one of slots.
 */
data class ClientBusinessDetailState(
    val isLoading: Boolean = true,
    val business: Business? = null,
    val error: String? = null,
    val isSaved: Boolean = false,
    val onlineBookingRequestsCount: Int = 0,
    val hasRequestedBooking: Boolean = false,
    val isRequestingBooking: Boolean = false,
    val isReporting: Boolean = false,
    val isSignedIn: Boolean = false,
    val days: List<BookingDay> = emptyList(),
    val selectedDay: Int = 0,
    val slots: List<TimeSlotDto> = emptyList(),
    val isLoadingSlots: Boolean = false,
    val selectedSlot: TimeSlotDto? = null,
    val isRefreshing: Boolean = false,
    val followersCount: Int = 0,
    val isFollowing: Boolean = false,
    val followBusy: Boolean = false,
)
