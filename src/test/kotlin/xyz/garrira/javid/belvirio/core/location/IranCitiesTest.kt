/*
 * Checks the bundled Iran city catalogue and string resources under Robolectric with a plain
 * Application, through the same IranCities and Compose resource calls the app uses. One test
 * covers the catalogue's shape, one covers lookup by city id, and one covers raw file and string
 * reads.
 */
package xyz.garrira.javid.belvirio.core.location

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import belvirio.composeapp.generated.resources.Res
import belvirio.composeapp.generated.resources.notif_prompt_later
import belvirio.composeapp.generated.resources.remind_later
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.core.prefs.ALL_IRAN

/** The shipped resources, read the way the app reads them (assets through the Compose reader). */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class IranCitiesTest {

    @Test
    fun catalogHasEveryProvinceWithUniqueCityIdsAndKeepsAllIranFree() = runBlocking {
        val provinces = IranCities.provinces()
        assertEquals(31, provinces.size)
        val ids = provinces.flatMap { p -> p.cities.map { it.id } }
        // Equal sizes mean no city id repeats across provinces, which the welcome list's keys
        // depend on.
        assertEquals(ids.size, ids.toSet().size)
        assertTrue(provinces.all { it.cities.isNotEmpty() })
        // ALL_IRAN and an unknown negative id both return null from the lookup.
        assertNull(IranCities.city(ALL_IRAN))
        assertNull(IranCities.city(-7))
    }

    @Test
    fun cityLookupReturnsTheCityWithItsProvince() = runBlocking {
        val (city, province) = IranCities.city(101)!!
        assertEquals("تهران", city.name)
        assertEquals("تهران", province.name)
        assertEquals(35.69, city.lat, 0.01)
        val (shiraz, fars) = IranCities.city(501)!!
        assertEquals("شیراز", shiraz.name)
        assertEquals(5, fars.id)
    }

    @Test
    fun resourceFilesAndStringsResolve() = runBlocking {
        // The raw JSON must open with its provinces key.
        assertTrue(Res.readBytes("files/iran_cities.json").decodeToString().startsWith("{\"provinces\""))
        assertEquals("بعداً", getString(Res.string.notif_prompt_later))
        assertEquals("بعداً یادآوری کن", getString(Res.string.remind_later))
    }
}
