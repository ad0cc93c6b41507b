package xyz.garrira.javid.belvirio.feature.discovery

/** Tone of the open/close status, mapped to a theme color in the UI. */
enum class OpenTone { OPEN, CLOSING_SOON, CLOSED }
