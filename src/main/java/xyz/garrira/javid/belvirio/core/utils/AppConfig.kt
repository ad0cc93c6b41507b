package xyz.garrira.javid.belvirio.core.utils

/**
 * Build flavour values: API and booking base URLs, and whether this is a store build.
 */
object AppConfig {
    /**
     * The Java system property `belvirio.baseUrl` replaces the API base URL (e.g. to point at a
     * local server); the other values are constants, the same in every build of this source.
     */
    val baseUrl: String = System.getProperty("belvirio.baseUrl") ?: "https://api.booking-service.example"
    val bookingBaseUrl: String = "https://app.booking-service.example"
    val isStoreBuild = false
}
