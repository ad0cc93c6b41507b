package xyz.garrira.javid.belvirio.core.utils

/**
 * Build flavour values: API and booking base URLs, and whether this is a store build.
 */
object AppConfig {
    /**
     * Constants, so every build of this source uses these values.
     */
    val baseUrl: String = "https://api.booking-service.example"
    val bookingBaseUrl: String = "https://app.booking-service.example"
    val isStoreBuild = false
}
