package xyz.garrira.javid.belvirio.core.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import xyz.garrira.javid.belvirio.BelviRioApp
import xyz.garrira.javid.belvirio.core.state.AppThemeMode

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

// --- The store: Android SharedPreferences, built on the helpers above. ---

/**
 * The app's stored client state. Values are read from the store on every access (nothing is kept in
 * memory), and each Flow emits the current value, then again after every change.
 */
object PreferencesManager {
    private const val FILE = "belvirio_prefs"
    private const val SAVED_IDS = "saved_business_ids"
    private const val RECENT_SEARCHES = "recent_searches"
    private const val RECENT_CITIES = "recent_city_codes"
    private const val VISITOR_TOKEN = "visitor_token"
    private const val MY_INSURANCE = "my_insurance_slug"
    private const val LAST_LOCATION = "last_location"
    private const val THEME_MODE = "theme_mode"
    private const val WELCOME_SEEN = "welcome_seen"
    private const val DISMISSED_REVIEWS = "dismissed_review_prompts"
    private const val DEVICE_ID = "device_id"

    /** Searches are joined with a character no typed query contains. */
    private const val SEARCH_SEPARATOR = "\u001F"

    private val prefs: SharedPreferences
        get() = BelviRioApp.appContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Bumped after each write, so every Flow reads the store again. */
    private val changes = MutableStateFlow(0L)

    private fun <T> observe(read: SharedPreferences.() -> T): Flow<T> =
        changes.map { prefs.read() }.distinctUntilChanged()

    private fun write(block: SharedPreferences.Editor.() -> Unit) {
        prefs.edit(commit = true, action = block)
        changes.value++
    }

    private fun SharedPreferences.searches(): List<String> =
        getString(RECENT_SEARCHES, null)?.split(SEARCH_SEPARATOR)?.filter { it.isNotEmpty() }.orEmpty()

    val savedBusinessIds: Flow<Set<Long>> = observe { getString(SAVED_IDS, null).toIdSet() }

    /** Saves the business, or unsaves it when already saved. */
    suspend fun toggleSavedBusiness(id: Long) {
        val ids = prefs.getString(SAVED_IDS, null).toIdSet()
        val next = if (id in ids) ids - id else ids + id
        write { putString(SAVED_IDS, next.joinToString(",")) }
    }

    val recentSearches: Flow<List<String>> = observe { searches() }

    suspend fun addRecentSearch(query: String) {
        val next = prefs.searches().withRecent(query)
        write { putString(RECENT_SEARCHES, next.joinToString(SEARCH_SEPARATOR)) }
    }

    suspend fun clearRecentSearches() = write { remove(RECENT_SEARCHES) }

    /** Most recent first; [ALL_IRAN] counts as a city. */
    val recentCityCodes: Flow<List<Int>> = observe { getString(RECENT_CITIES, null).toCityCodes() }

    suspend fun selectCity(code: Int) {
        val next = prefs.getString(RECENT_CITIES, null).toCityCodes().withRecentCity(code)
        write { putString(RECENT_CITIES, next.joinToString(",")) }
    }

    val visitorToken: Flow<String?> = observe { getString(VISITOR_TOKEN, null) }

    /** The same value as [visitorToken], read synchronously. */
    fun getVisitorToken(): String? = prefs.getString(VISITOR_TOKEN, null)

    /** Null signs the visitor out. */
    suspend fun setVisitorToken(token: String?) = write { putString(VISITOR_TOKEN, token) }

    val myInsuranceSlug: Flow<String?> = observe { getString(MY_INSURANCE, null) }

    suspend fun setMyInsuranceSlug(slug: String?) = write { putString(MY_INSURANCE, slug) }

    val lastLocation: Flow<SavedLocation?> = observe { decodeSavedLocation(getString(LAST_LOCATION, null)) }

    suspend fun saveLocation(location: SavedLocation) = write { putString(LAST_LOCATION, location.encode()) }

    /** LIGHT until a mode is chosen, as the theme holder starts. */
    val themeMode: Flow<AppThemeMode> = observe {
        AppThemeMode.entries.firstOrNull { it.name == getString(THEME_MODE, null) } ?: AppThemeMode.LIGHT
    }

    suspend fun setThemeMode(mode: AppThemeMode) = write { putString(THEME_MODE, mode.name) }

    fun hasSeenWelcome(): Boolean = prefs.getBoolean(WELCOME_SEEN, false)

    suspend fun setWelcomeSeen() = write { putBoolean(WELCOME_SEEN, true) }

    /** Appointment ids whose review prompt was closed on this device. */
    suspend fun dismissedReviewPrompts(): Set<Long> = prefs.getString(DISMISSED_REVIEWS, null).toIdSet()

    suspend fun dismissReviewPrompt(appointmentId: Long) {
        val next = dismissedReviewPrompts() + appointmentId
        write { putString(DISMISSED_REVIEWS, next.joinToString(",")) }
    }

    /** Made once per install, then read back. */
    fun deviceId(): String =
        prefs.getString(DEVICE_ID, null) ?: generateDeviceId().also { id -> write { putString(DEVICE_ID, id) } }

    /** Drops what belongs to the signed-in visitor: the token and the dismissed review prompts. */
    suspend fun clearAllClientSession() = write {
        remove(VISITOR_TOKEN)
        remove(DISMISSED_REVIEWS)
    }

    suspend fun clearVisitor() = write { remove(VISITOR_TOKEN) }
}
