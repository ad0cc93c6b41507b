/*
 * Tests FollowingViewModel over the real repository and API with a faked HTTP client: a GET
 * answers two businesses (ids 1 and 2), and a DELETE answers 500 only after the test completes
 * gate. The visitor token is read from prefs, so what the test stores there before model() decides
 * whether the view model asks at all.
 */
package xyz.garrira.javid.belvirio.feature.following

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.BelviRioApp
import xyz.garrira.javid.belvirio.core.prefs.PlatformClientPreferences
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.KtorClientBusinessApi
import xyz.garrira.javid.belvirio.data.repository.business.BusinessRepositoryImpl

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class FollowingViewModelTest {
    private val requests = mutableListOf<HttpRequestData>()
    private val prefs = PlatformClientPreferences()
    /**
     * The DELETE handler suspends on this inside also, so the failure reaches the view model only
     * at gate.complete. Until then the test can look at the state in between.
     */
    private val gate = CompletableDeferred<Unit>()

    @Before
    fun setUp() {
        BelviRioApp.appContext = ApplicationProvider.getApplicationContext()
    }

    /**
     * Dispatchers.Unconfined runs the model's work on the calling thread up to its first
     * suspension, so state read right after unfollow already lacks the hidden row.
     */
    private fun model() = FollowingViewModel(
        BusinessRepositoryImpl(
            KtorClientBusinessApi(
                mockClient(requests) { request ->
                    if (request.method == HttpMethod.Delete) json("{}", HttpStatusCode.InternalServerError.also { gate.await() })
                    else json("""{"status":"success","data":{"count":2,"next":null,"results":[{"id":1,"title":"A"},{"id":2,"title":"B"}]}}""")
                },
                deviceId = { "dev" },
                visitorToken = { runBlocking { prefs.visitorToken.first() } },
                signOut = {},
            ),
        ),
        prefs,
        Dispatchers.Unconfined,
    )

    @Test
    fun withoutATokenNothingIsAsked() = runBlocking {
        val state = model().state.first { !it.isLoading }
        assertTrue(state.businesses.isEmpty())
        assertTrue(requests.isEmpty())
    }

    @Test
    fun unfollowHidesTheRowAtOnceAndPutsItBackWhenTheServerFails() = runBlocking {
        // Stored before model() so that the first load finds a token.
        prefs.setVisitorToken("v")
        val vm = model()
        vm.state.first { it.businesses.size == 2 }
        assertEquals("/client/businesses/following/", requests.single().url.encodedPath)

        vm.unfollow(1)
        assertEquals(listOf(2L), vm.state.value.businesses.map { it.id })
        gate.complete(Unit)
        // Completing the gate lets the 500 through, and row 1 comes back ahead of row 2, in its
        // old place rather than appended.
        assertEquals(listOf(1L, 2L), vm.state.first { it.businesses.size == 2 }.businesses.map { it.id })
        // The DELETE is the last recorded call, so the failure was not followed by a reload.
        assertEquals(HttpMethod.Delete, requests.last().method)
    }
}
