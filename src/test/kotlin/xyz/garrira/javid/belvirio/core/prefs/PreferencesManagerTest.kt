/*
 * Exercises the stored client preferences through two routes, checking that both read the same
 * storage: the ClientPreferences interface (flows and suspend setters) and the PreferencesManager
 * object (synchronous getters). setUp hands BelviRioApp the application context before each test's
 * first preferences call. The tests cover the visitor token flow, toggling saved businesses,
 * recent cities and searches, and what clearAllClientSession keeps.
 */
package xyz.garrira.javid.belvirio.core.prefs

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.BelviRioApp

// The app's Application (Koin, channels) is not needed here: the framework's one hosts the test.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PreferencesManagerTest {
    /**
     * This instance is built in the field initialiser, before setUp assigns the app context, so
     * the test relies on construction not touching storage.
     */
    private val prefs: ClientPreferences = PlatformClientPreferences()

    @Before
    fun setUp() {
        BelviRioApp.appContext = ApplicationProvider.getApplicationContext()
    }

    @Test
    fun tokenFlowFollowsEachChangeAndAgreesWithTheSyncGetter() = runBlocking {
        val seen = mutableListOf<String?>()
        // UNDISPATCHED starts collecting at once, so the flow's initial null is recorded before
        // the first set. Each yield lets the collector take the new value before the next step
        // runs on the same thread.
        val job = launch(start = CoroutineStart.UNDISPATCHED) { prefs.visitorToken.collect { seen += it } }
        prefs.setVisitorToken("t1")
        yield()
        assertEquals("t1", PreferencesManager.getVisitorToken())
        prefs.setVisitorToken(null)
        yield()
        job.cancel()
        // Three values are seen: the starting null, "t1", and null after clearing. The synchronous
        // getter agrees at each point.
        assertEquals(listOf(null, "t1", null), seen)
        assertNull(PreferencesManager.getVisitorToken())
    }

    @Test
    fun savedIdsToggleAndRecentCitiesAndSearchesAreKeptInOrder() = runBlocking {
        // Toggling 5 a second time removes it again, leaving only 7.
        prefs.toggleSavedBusiness(5)
        prefs.toggleSavedBusiness(7)
        prefs.toggleSavedBusiness(5)
        assertEquals(setOf(7L), prefs.savedBusinessIds.first())

        // Steps: [3], then [ALL_IRAN, 3], then selecting 3 again moves it to the front instead of
        // adding a duplicate.
        listOf(3, ALL_IRAN, 3).forEach { prefs.selectCity(it) }
        assertEquals(listOf(3, ALL_IRAN), prefs.recentCityCodes.first())

        // The newest search comes first. The comma inside this text is kept, so it stays one entry
        // rather than being split.
        prefs.addRecentSearch("دندان‌پزشک, تهران")
        prefs.addRecentSearch("salon")
        assertEquals(listOf("salon", "دندان‌پزشک, تهران"), prefs.recentSearches.first())
        prefs.clearRecentSearches()
        assertEquals(emptyList<String>(), prefs.recentSearches.first())
    }

    @Test
    fun signOutClearsTheSessionButKeepsWelcomeFlagAndDeviceId() = runBlocking {
        assertFalse(PreferencesManager.hasSeenWelcome())
        PreferencesManager.setWelcomeSeen()
        // The device id is read before sign-out so the same value can be compared after it.
        val id = PreferencesManager.deviceId()
        prefs.setVisitorToken("t")
        PreferencesManager.dismissReviewPrompt(9)
        PreferencesManager.dismissReviewPrompt(4)
        assertEquals(setOf(9L, 4L), PreferencesManager.dismissedReviewPrompts())

        // Clears the token and the dismissed review prompts, but leaves the welcome flag and the
        // device id unchanged.
        PreferencesManager.clearAllClientSession()
        assertNull(prefs.visitorToken.first())
        assertEquals(emptySet<Long>(), PreferencesManager.dismissedReviewPrompts())
        assertTrue(PreferencesManager.hasSeenWelcome())
        assertEquals(id, PreferencesManager.deviceId())
    }
}
