package xyz.garrira.javid.belvirio.feature.booking

import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import xyz.garrira.javid.belvirio.domain.model.business.Business

/**
 * The full UI state of the booking screen.
 */
internal data class BookingState(
    val isLoading: Boolean = true,
    val loadError: String? = null,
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
    val paidOnline: Boolean = false,
    val uploadProgress: Float? = null,
    val heldAt: Long? = null,
    val proofSent: Boolean = false,
    val released: Boolean = false
)
