/*
 * Tests BusinessMapViewModel with real platform preferences and a mocked Ktor client that returns
 * one business at 35.80, 51.40. It follows the "me" point through three stages. First it is seeded
 * from the saved location and marked not fresh. Then a successful location result replaces it and
 * stores it with the injected clock's time. Finally a failed result leaves it in place while
 * recording the problem.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.BelviRioApp
import xyz.garrira.javid.belvirio.core.location.LocationResult
import xyz.garrira.javid.belvirio.core.prefs.PlatformClientPreferences
import xyz.garrira.javid.belvirio.core.prefs.SavedLocation
import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint
import xyz.garrira.javid.belvirio.data.json
import xyz.garrira.javid.belvirio.data.mockClient
import xyz.garrira.javid.belvirio.data.remoteDataSource.business.KtorClientBusinessApi
import xyz.garrira.javid.belvirio.data.repository.business.BusinessRepositoryImpl

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class BusinessMapViewModelTest {
    @Test
    fun theSavedPointSeedsMeAFixReplacesAndIsStoredAFailureKeepsIt() {
        // PlatformClientPreferences relies on the app context, so it is set before the preferences
        // are created.
        BelviRioApp.appContext = ApplicationProvider.getApplicationContext()
        val prefs = PlatformClientPreferences()
        // Saves a point with timestamp 1 so the view model has a stored position to start from.
        runBlocking { prefs.saveLocation(SavedLocation(35.70, 51.40, 1)) }
        val api = KtorClientBusinessApi(mockClient(mutableListOf()) {
            json("""{"status":"success","data":{"id":5,"title":"A","latitude":35.80,"longitude":51.40}}""")
        }, visitorToken = { null })
        // now always returns 42, which lets the stored location's timestamp be checked exactly.
        val vm = BusinessMapViewModel(BusinessRepositoryImpl(api), prefs, Dispatchers.Unconfined, now = { 42L })

        vm.load(5)
        awaitUntil { vm.state.value.business != null }
        assertEquals(GeoPoint(35.70, 51.40), vm.state.value.me)
        assertFalse(vm.state.value.fresh)
        // From 35.70 to 35.80 on the same longitude is 0.1 degrees of latitude, about 11.1 km,
        // checked to within 0.1.
        assertEquals(11.1, vm.state.value.distanceKm()!!, 0.1)

        vm.onLocating()
        vm.onLocationResult(LocationResult.Success(35.79, 51.40))
        assertTrue(vm.state.value.fresh)
        // The new position is written back to preferences stamped with the injected time 42.
        assertEquals(SavedLocation(35.79, 51.40, 42L), runBlocking { prefs.lastLocation.first() })

        vm.onLocating()
        vm.onLocationResult(LocationResult.PermissionDenied)
        // A denied permission keeps the last point, records the problem and ends the locating
        // state.
        with(vm.state.value) {
            assertEquals(GeoPoint(35.79, 51.40), me)
            assertEquals(LocationResult.PermissionDenied, locationProblem)
            assertFalse(locating)
        }
    }
}
