package xyz.garrira.javid.belvirio.core.prefs

// --- Pure helpers (no Android types, no DataStore). ---

/** City code meaning "all of Iran". */
const val ALL_IRAN = 0

/** How many recent city codes to remember. */
const val MAX_RECENT_CITIES = 4

/** How many recent address searches to remember (most-recent first). */
const val MAX_RECENT_SEARCHES = 8

/** Moves [code] to the front without duplicates, capped at [MAX_RECENT_CITIES]. */
fun List<Int>.withRecentCity(code: Int): List<Int> =
    (listOf(code) + filterNot { it == code }).take(MAX_RECENT_CITIES)

/**
 * Null or empty input gives an empty set; non-numeric entries are skipped.
 */
fun String?.toIdSet(): Set<Long> =
    orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()

fun String?.toCityCodes(): List<Int> =
    orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }

/** Most-recent-first, case-insensitive de-dup, capped, and ignoring blank input. */
fun List<String>.withRecent(query: String): List<String> {
    // Trimmed first so " cafe " replaces an older "Cafe"; a blank query is then dropped by the
    // filter.
    val q = query.trim()
    return (listOf(q) + filterNot { it.equals(q, ignoreCase = true) })
        .filter { it.isNotBlank() }
        .take(MAX_RECENT_SEARCHES)
}
