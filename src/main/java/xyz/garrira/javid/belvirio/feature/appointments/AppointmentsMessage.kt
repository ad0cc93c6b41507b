package xyz.garrira.javid.belvirio.feature.appointments

/** One-shot messages from the appointment view models to their screens. */
sealed interface AppointmentsMessage {
    /** A confirmation to show as a success toast. */
    data class Info(val text: String) : AppointmentsMessage

    /** A failure to show as an error toast. */
    data class Error(val text: String) : AppointmentsMessage

    /** A payment page to open in the browser. */
    data class OpenUrl(val url: String) : AppointmentsMessage
}
