package xyz.garrira.javid.belvirio.core.config

/**
 * Returned by ownerInviteAction; each build type maps to exactly one value.
 */
enum class OwnerInviteAction {
    OPEN_LANDING_URL,    // personal build
    SHOW_IN_APP_GUIDE,   // store build
}
