package xyz.garrira.javid.belvirio.feature.booking

/** User-facing phases of the booking flow. */
enum class BookingPhase(val label: String) {
    /**
     * Labels are Persian display text; order matches how bookingPhases adds phases.
     */
    SERVICE("خدمت"),
    TIME("زمان"),
    CONFIRM("تایید"),
    PAY("پرداخت");
}
