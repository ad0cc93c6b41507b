package xyz.garrira.javid.belvirio.feature.auth

// Seconds to wait before the code may be resent.
const val RESEND_AFTER_SECONDS = 120

const val OTP_LENGTH = 6 // on-the-wire OTP length (six separate cells in the UI)

/**
 * Upper bound for the name entered at the NAME step.
 */
private const val NAME_MAX = 50
