package xyz.garrira.javid.belvirio.feature.booking

/** One-shot messages from the booking flow to its screen. */
sealed interface BookingMessage {
    /** A failure to show as an error toast. */
    data class Error(val text: String) : BookingMessage

    /** A payment page to open in the browser. */
    data class OpenUrl(val url: String) : BookingMessage
}
