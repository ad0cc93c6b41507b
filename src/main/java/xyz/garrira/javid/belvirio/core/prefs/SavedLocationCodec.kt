@file:JvmName("SavedLocationKt")

package xyz.garrira.javid.belvirio.core.prefs

/** Encodes as `lat,lng,millis` — round-trips exactly through [decodeSavedLocation]. */
fun SavedLocation.encode(): String = "$latitude,$longitude,$savedAtMillis"

/**
 * Parses a string produced by [encode]. Returns null for absent/malformed/out-of-range input
 * so a corrupt preference can never crash the read.
 */
fun decodeSavedLocation(raw: String?): SavedLocation? {
    if (raw == null) return null
    val parts = raw.split(',')
    // An extra or missing comma rejects the whole string.
    if (parts.size != 3) return null
    val lat = parts[0].toDoubleOrNull() ?: return null
    val lng = parts[1].toDoubleOrNull() ?: return null
    val at = parts[2].toLongOrNull() ?: return null
    // NaN fails both ranges, so it is rejected too; the timestamp is not range-checked.
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
    return SavedLocation(lat, lng, at)
}
