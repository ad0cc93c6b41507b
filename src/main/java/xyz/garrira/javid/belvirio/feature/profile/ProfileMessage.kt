package xyz.garrira.javid.belvirio.feature.profile

/** One-shot messages from the profile view model to its screen. */
sealed interface ProfileMessage {
    /** A confirmation to show as a success toast. */
    data class Success(val text: String) : ProfileMessage

    /** A failure to show as an error toast. */
    data class Error(val text: String) : ProfileMessage
}
