package xyz.garrira.javid.belvirio.core.prefs

/**
 * A saved location together with the time it was saved. Encoded as a tiny
 * `lat,lng,millis` string (see [encode] / [decodeSavedLocation]).
 */
data class SavedLocation(
    val latitude: Double,
    val longitude: Double,
    val savedAtMillis: Long,
)
