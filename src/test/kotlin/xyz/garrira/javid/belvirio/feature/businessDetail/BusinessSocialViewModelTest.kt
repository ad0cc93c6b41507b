/*
 * Tests BusinessSocialViewModel with a mocked Ktor client whose answer depends on the request path
 * and page number, plus real platform preferences for the visitor token. awaitUntil, also used by
 * the package's other view-model tests, polls because the client answers on other threads. One
 * test changes the answer for the visitor's own review to 401 between load and refresh, and
 * expects the visitor to be signed out. The other pages through reviews whose pages share an id,
 * checking that no review is added twice and that paging stops.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.BelviRioApp
import xyz.garrira.javid.belvirio.core.prefs.PlatformClientPreferences
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.KtorBusinessSocialApi

/** Polls until [done] holds (the ViewModel works on the Ktor engine's threads). */
internal fun awaitUntil(done: () -> Boolean) = runBlocking { withTimeout(5_000) { while (!done()) delay(10) } }

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class BusinessSocialViewModelTest {
    /**
     * Collects every request the mock receives, so the tests can check which page was asked for.
     */
    private val requests = mutableListOf<HttpRequestData>()
    private val prefs = PlatformClientPreferences()
    /**
     * Read by the handler on each call, so a test can change the answer for the visitor's own
     * review after loading.
     */
    private var mine: Pair<String, HttpStatusCode> = """{"status":"success","data":{"id":7,"rating":5}}""" to HttpStatusCode.OK

    private fun model() = BusinessSocialViewModel(KtorBusinessSocialApi(mockClient(requests) { request ->
        val path = request.url.encodedPath
        val page = request.url.parameters["page"]
        when {
            path.endsWith("/summary/") -> json("""{"status":"success","data":{"avg":4.5,"count":3}}""")
            path.endsWith("/mine/") -> json(mine.first, mine.second)
            path.endsWith("/showcase/") -> json("""{"status":"success","data":{}}""")
            // Page 1 carries next=2 and the other page has no next, which ends paging; id 2
            // appears on both pages.
            page == "1" -> json("""{"status":"success","data":{"next":2,"results":[{"id":1,"rating":4},{"id":2,"rating":3}]}}""")
            else -> json("""{"status":"success","data":{"results":[{"id":2,"rating":3},{"id":3,"rating":5}]}}""")
        }
    }), prefs, Dispatchers.Unconfined)

    @Before
    fun setUp() {
        BelviRioApp.appContext = ApplicationProvider.getApplicationContext()
    }

    @Test
    fun a401OnMyReviewSignsOut() {
        // The token is set before the model is built, so load runs signed in and fetches the
        // visitor's own review.
        runBlocking { prefs.setVisitorToken("tok") }
        val vm = model()
        vm.load(3)
        awaitUntil { vm.state.value.myReview != null }
        mine = """{"status":"error","message":"expired"}""" to HttpStatusCode.Unauthorized
        vm.refreshAccount()
        awaitUntil { !vm.state.value.isSignedIn }
        assertNull(vm.state.value.myReview)
        // The 401 has to clear the stored token as well, not just the view model's state.
        assertNull(PreferencesManager.getVisitorToken())
    }

    @Test
    fun moreReviewsAppendOnlyNewIdsAndStopOnTheLastPage() {
        runBlocking { prefs.setVisitorToken(null) }
        val vm = model()
        vm.load(3)
        awaitUntil { vm.state.value.hasMoreReviews }
        assertFalse(vm.state.value.isSignedIn)
        vm.loadMoreReviews()
        awaitUntil { !vm.state.value.hasMoreReviews }
        // Page 1 adds ids 1 and 2, and page 2 adds only 3 because its duplicate 2 is dropped.
        assertEquals(listOf(1L, 2L, 3L), vm.state.value.reviews.map { it.id })
        // The last paged request asked for page 2, taken from page 1's next value.
        assertEquals("2", requests.last { it.url.parameters["page"] != null }.url.parameters["page"])
    }
}
