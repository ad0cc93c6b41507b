package xyz.garrira.javid.belvirio.feature.booking

/**
 * The steps of the booking flow.
 */
enum class BookingStep {
    /**
     * Declaration order follows the flow, though BookingState starts at SLOT.
     */
    SERVICES, SLOT, PHONE, CODE, NAME, CONFIRM, PAYMENT, DONE
}
