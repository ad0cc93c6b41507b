package xyz.garrira.javid.belvirio.core.state

/** The appearance chosen in the profile: follow the device, or always light / dark. */
enum class AppThemeMode { SYSTEM, LIGHT, DARK }
