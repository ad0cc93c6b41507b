/*
 * Runs ExploreViewModel against the real repository and Ktor API, with the HTTP layer answered by
 * mockClient, which records every request in requests. Insurance calls get an empty list; every
 * other call gets the same page of three businesses with next page 2. Dispatchers.Unconfined
 * starts the model's coroutines in the calling thread, so tests read results by awaiting state
 * with first.
 */
package xyz.garrira.javid.belvirio.feature.explore

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ktor.client.request.HttpRequestData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.BelviRioApp
import xyz.garrira.javid.belvirio.core.location.IranCities
import xyz.garrira.javid.belvirio.core.prefs.PlatformClientPreferences
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.KtorClientBusinessApi
import xyz.garrira.javid.belvirio.data.repository.business.BusinessRepositoryImpl

// The real repository over a MockEngine backend, the stored preferences and the shipped city list.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ExploreViewModelTest {
    /**
     * Filled by mockClient with every request sent, in order.
     */
    private val requests = mutableListOf<HttpRequestData>()
    private val prefs = PlatformClientPreferences()
    /**
     * Only the business list requests, picked out by path.
     */
    private val lists get() = requests.filter { it.url.encodedPath == "/client/businesses/" }

    @Before
    fun setUp() {
        // Set before each test, ahead of any model being built.
        BelviRioApp.appContext = ApplicationProvider.getApplicationContext()
    }

    private fun model() = ExploreViewModel(
        BusinessRepositoryImpl(
            KtorClientBusinessApi(
                mockClient(requests) { request ->
                    when {
                        request.url.encodedPath.endsWith("insurances/") -> json("[]")
                        else -> json(
                            """{"status":"success","data":{"count":3,"next":2,"results":[
                            {"id":1,"title":"A","is_claimed":true,"booking_enabled":true},
                            {"id":2,"title":"B","is_claimed":true},{"id":3,"title":"C"}]}}""",
                        )
                    }
                },
                deviceId = { "dev" },
                visitorToken = { null },
            ),
        ),
        prefs,
        IranCities,
        Dispatchers.Unconfined,
    )

    /**
     * Suspends until no load, refresh or paging is running.
     */
    private fun ExploreViewModel.settled() = runBlocking { state.first { !it.isLoading && !it.isRefreshing && !it.isLoadingMore } }

    @Test
    fun featuredKeepsOnlyOnlineBookableOnesAndARepeatedPageAppendsNothing() = runBlocking {
        val vm = model()
        // Waits for the first state that has results and is no longer loading.
        val state = vm.state.first { it.results.isNotEmpty() && !it.isLoading }
        // Featured keeps only businesses that take online bookings.
        assertEquals(listOf(1L), state.featured.map { it.id })
        // The reply's next value of 2 becomes nextPage.
        assertEquals(2, state.nextPage)

        vm.loadMore()
        vm.settled()
        // loadMore asked for page 2, as the last list request's page parameter shows.
        assertEquals("2", lists.last().url.parameters["page"])
        // The page repeats ids already shown; nothing is appended twice.
        assertEquals(3, vm.state.value.results.size)
    }
}
