package xyz.garrira.javid.belvirio.feature.booking

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import xyz.garrira.javid.belvirio.domain.model.business.Business

/**
 * The full UI state of the booking screen.
 */
data class BookingState(
    val loading: Boolean = true,
    val errorMessage: String? = null,
    val business: Business? = null,
    val step: BookingStep = BookingStep.SLOT,
    val selectedServices: List<String> = emptyList(),

    val days: List<BookingDay> = emptyList(),
    val selectedDay: Int = 0,
    val slots: List<TimeSlotDto> = emptyList(),
    val slotsLoading: Boolean = false,
    val dayClosed: Boolean = false,
    val selectedSlot: TimeSlotDto? = null,

    val phone: String = "",
    val code: String = "",
    val name: String = "",
    val description: String = "",

    val busy: Boolean = false,
    val appointmentId: Long? = null,
    val paymentMethods: List<String> = emptyList(),
    val cardNumber: String = "",
    val cardOwnerName: String = "",
    val onlineStarted: Boolean = false,
    val uploadProgress: Float? = null,
    val appointmentAt: Long? = null,
    val cardPaid: Boolean = false,
    val completed: Boolean = false
)
