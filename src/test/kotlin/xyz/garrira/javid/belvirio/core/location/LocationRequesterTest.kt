/*
 * Drives rememberLocationRequester in a bare ComponentActivity with Robolectric's location shadow.
 * The first request runs with location services off, and the second with GPS on followed by a
 * simulated fix. Every callback result is collected. The final assertion fixes both order and
 * count: exactly Disabled, then one Success carrying the simulated coordinates.
 */
package xyz.garrira.javid.belvirio.core.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Directions and "near me" rest on this: location off is reported as Disabled, then one fix as Success. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class LocationRequesterTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    @Test fun reportsLocationOffThenOneFix() {
        val results = mutableListOf<LocationResult>()
        lateinit var r: LocationRequester
        rule.setContent { r = rememberLocationRequester { results += it } }
        rule.waitForIdle()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Fine-location permission is granted before either request is made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        val slm = shadowOf(lm)
        slm.setLocationEnabled(false)
        rule.runOnIdle { r.request() }
        rule.waitForIdle()
        // Both the global location switch and the GPS provider are turned on before the second
        // request.
        slm.setLocationEnabled(true)
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        rule.runOnIdle { r.request() }
        rule.waitForIdle()
        slm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4; time = System.currentTimeMillis() })
        // The main looper is idled after the simulated fix, before the results are compared.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
        assertEquals(listOf(LocationResult.Disabled, LocationResult.Success(35.7, 51.4)), results)
    }
}
