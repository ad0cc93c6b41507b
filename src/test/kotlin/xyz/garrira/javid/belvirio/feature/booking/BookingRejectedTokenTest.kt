/*
 * Runs BookingViewModel directly against StubServer over a real Ktor OkHttp client, with in-memory
 * preferences that hold a token the server rejects. start launches the server and builds a client
 * pointed at its base URL, and stop closes both, so every test gets its own server. The test
 * drives the view model from the service step to confirm, polling its state between steps. It
 * checks that a rejection at confirm clears the stored token and moves the flow to the phone step.
 * The view model's work runs on Dispatchers.IO, so its state changes arrive on other threads and
 * have to be polled.
 */
package xyz.garrira.javid.belvirio.feature.booking

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.core.prefs.SavedLocation
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.KtorBookingApi
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.KtorClientBusinessApi
import xyz.garrira.javid.belvirio.data.repository.business.BusinessRepositoryImpl
import xyz.garrira.javid.belvirio.stub.StubServer
import kotlin.time.Clock

/** The booking view model against the backend stand-in: a stored token the server no longer knows. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class BookingRejectedTokenTest {
    /**
     * Built in start and closed in stop; booking() captures it, so the view model can only be
     * created after start has run.
     */
    private lateinit var client: HttpClient
    private lateinit var api: KtorBookingApi
    /**
     * Handed to the view model as its dispatcher; because these are real threads, assertions wait
     * through until instead of reading state right away.
     */
    private val io = Dispatchers.IO
    // Tomorrow as "today", so no slot of the strip lies in the past.
    private val tomorrow = { Clock.System.todayIn(TimeZone.currentSystemDefault()).plus(DatePeriod(days = 1)) }

    @Before
    fun start() {
        val base = StubServer.start()
        client = HttpClient(OkHttp) {
            // ignoreUnknownKeys lets responses carry fields that the client models lack without
            // failing decoding.
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            // Relative API paths resolve under the server's base URL; the trailing slash keeps the
            // base's last path segment from being replaced.
            defaultRequest { url("$base/") }
        }
        api = KtorBookingApi(client)
    }

    @After
    fun stop() {
        client.close()
        StubServer.stop()
    }

    @Test
    fun aTokenRejectedAtConfirmIsClearedAndTheVisitorAskedForThePhone() {
        // The token stays in prefs until the server rejects it, and the final assertion checks
        // that confirm cleared it.
        val prefs = Prefs("expired")
        val vm = booking(prefs)
        vm.load(3)
        // Slots arrive from the server asynchronously after load, so the test waits for them
        // before moving past services.
        until { vm.state.value.slots.isNotEmpty() }
        vm.continueFromServices()
        // Picks the first available slot; first throws if none is available, which fails the test.
        vm.selectSlot(vm.state.value.slots.first { it.available })
        vm.continueFromSlot()
        until { vm.state.value.step == BookingStep.CONFIRM }
        vm.confirm()
        until { vm.state.value.step == BookingStep.PHONE }
        // Reads the flow's current value directly, since the view model cleared the token through
        // setVisitorToken.
        assertNull(prefs.token.value)
    }

    /**
     * The business API reads the token live from prefs through a lambda, so a cleared token is
     * seen by every later request.
     */
    private fun booking(prefs: Prefs) = BookingViewModel(
        BusinessRepositoryImpl(KtorClientBusinessApi(client, deviceId = { "test-device" }, visitorToken = { prefs.token.value })),
        api,
        prefs,
        io,
        tomorrow,
    )

    /**
     * Checks the condition every 20 ms and fails with "timed out" once 10 seconds have passed
     * without it holding.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** In-memory preferences. */
    private class Prefs(token: String? = null) : ClientPreferences {
        /**
         * Backing flow for visitorToken; the test reads its value to see whether confirm cleared
         * the token.
         */
        val token = MutableStateFlow(token)
        /**
         * All the other preferences are fixed empty flows or no-ops, since the booking path here
         * only uses the token.
         */
        override val savedBusinessIds: Flow<Set<Long>> = MutableStateFlow(emptySet())
        override suspend fun toggleSavedBusiness(id: Long) = Unit
        override val recentSearches: Flow<List<String>> = MutableStateFlow(emptyList())
        override suspend fun addRecentSearch(query: String) = Unit
        override suspend fun clearRecentSearches() = Unit
        override val recentCityCodes: Flow<List<Int>> = MutableStateFlow(emptyList())
        override suspend fun selectCity(code: Int) = Unit
        override val visitorToken: Flow<String?> = this.token
        override suspend fun setVisitorToken(token: String?) { this.token.value = token }
        override val myInsuranceSlug: Flow<String?> = MutableStateFlow(null)
        override suspend fun setMyInsuranceSlug(slug: String?) = Unit
        override val lastLocation: Flow<SavedLocation?> = MutableStateFlow(null)
        override suspend fun saveLocation(location: SavedLocation) = Unit
    }
}
