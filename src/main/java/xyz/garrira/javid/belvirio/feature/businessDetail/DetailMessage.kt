package xyz.garrira.javid.belvirio.feature.businessDetail

/** A one-shot message of the detail screen, shown once as a toast; [isError] picks the error style. */
sealed interface DetailMessage {
    val text: String
    val isError: Boolean get() = this is Error

    data class Success(override val text: String) : DetailMessage
    data class Error(override val text: String) : DetailMessage
}
