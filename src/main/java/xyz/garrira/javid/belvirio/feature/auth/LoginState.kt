package xyz.garrira.javid.belvirio.feature.auth

/** State of the login flow (phone → code → name). */
data class LoginState(
    val step: LoginStep = LoginStep.PHONE,
    val phone: String = "",
    val code: String = "",
    val name: String = "",
    val busy: Boolean = false,
    val resendIn: Int = 0,
    /** One-shot: the flow authenticated, so the host can leave it. */
    val signedIn: Boolean = false,
)
