/*
 * Tests ClientBusinessDetailViewModel with a mocked client that answers slot, follow and detail
 * requests by path, a fixed today, and real platform preferences. One test checks that the day
 * strip skips the closed day and fetches slots for the next open one. The other signs in after
 * load, makes the follow request fail, and expects an error message and the original follow state
 * and count. The same client serves both the business API and the booking API.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.BelviRioApp
import xyz.garrira.javid.belvirio.core.prefs.PlatformClientPreferences
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.KtorBookingApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.KtorClientBusinessApi
import xyz.garrira.javid.belvirio.data.repository.business.BusinessRepositoryImpl

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ClientBusinessDetailViewModelTest {
    private val requests = mutableListOf<HttpRequestData>()
    private val prefs = PlatformClientPreferences()
    /**
     * Read by the handler when it answers, so a test can make following fail after the model has
     * loaded.
     */
    private var followStatus = HttpStatusCode.OK

    // Closed on Mondays; 2026-12-14 is a Monday.
    private fun model(): ClientBusinessDetailViewModel {
        val client = mockClient(requests) { request ->
            val path = request.url.encodedPath
            when {
                path.endsWith("/available-slots/") ->
                    json("""{"status":"success","data":{"slots":[{"time":"09:00","timestamp":1,"available":true}]}}""")
                path.endsWith("/follow/") -> json(
                    """{"status":"success","data":{"id":5,"is_following":true,"followers_count":11}}""", followStatus,
                )
                else -> json(
                    """{"status":"success","data":{"id":5,"title":"A","is_claimed":true,"booking_enabled":true,
                    "closed_weekdays":[0],"online_booking_requests_count":2,"followers_count":4,"is_following":false}}""",
                )
            }
        }
        // No token is passed to the API here; whether the visitor is signed in comes from prefs.
        val api = KtorClientBusinessApi(client, visitorToken = { null })
        return ClientBusinessDetailViewModel(
            BusinessRepositoryImpl(api), prefs, Dispatchers.Unconfined, KtorBookingApi(client), today = { LocalDate(2026, 12, 14) },
        )
    }

    /**
     * Waits up to 5 seconds for the first message the view model emits.
     */
    private fun nextMessage(vm: ClientBusinessDetailViewModel) = runBlocking { withTimeout(5_000) { vm.messages.first() } }

    @Before
    fun setUp() {
        BelviRioApp.appContext = ApplicationProvider.getApplicationContext()
    }

    @Test
    fun loadPicksTheFirstOpenDayAndFetchesItsSlots() {
        runBlocking { prefs.setVisitorToken(null) }
        val vm = model()
        vm.load(5)
        awaitUntil { vm.state.value.slots.isNotEmpty() }
        with(vm.state.value) {
            // Seven days from today; index 0 is the closed Monday, so index 1, the Tuesday, is
            // selected.
            assertEquals(7, days.size)
            assertEquals(1, selectedDay)
            assertEquals(2, onlineBookingRequestsCount)
            assertFalse(isLoadingSlots)
        }
        // The most recent request is the slot fetch for the selected day, 2026-12-15.
        assertEquals("2026-12-15", requests.last().url.parameters["date"])
    }

    @Test
    fun aFailedFollowRollsBack() {
        runBlocking { prefs.setVisitorToken(null) }
        val vm = model()
        vm.load(5)
        awaitUntil { vm.state.value.business != null }
        // Setting the token after load is expected to make the view model refresh as signed in;
        // the test waits for that to finish so the follow does not overlap the reload.
        runBlocking { prefs.setVisitorToken("tok") }
        awaitUntil { vm.state.value.isSignedIn && !vm.state.value.isLoading }
        followStatus = HttpStatusCode.InternalServerError
        vm.toggleFollow {}
        assertTrue(nextMessage(vm).isError)
        // The server's 11 followers never apply; following stays false and the count goes back to
        // 4.
        assertEquals(false to 4, vm.state.value.let { it.isFollowing to it.followersCount })
    }
}
