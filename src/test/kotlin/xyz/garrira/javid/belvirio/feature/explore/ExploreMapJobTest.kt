/*
 * A single long test drives the explore map through MainActivity: pin taps, a cluster, a long
 * press that searches an area, pans that offer a new area search, pick mode and locating the user.
 * Pins are found as image-role nodes by content description, and the number of nodes carrying a
 * title tells whether that title is also shown elsewhere. settle idles the main looper for a
 * second and then waits for Compose, so the map has come to rest between pans.
 */
package xyz.garrira.javid.belvirio.feature.explore

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import xyz.garrira.javid.belvirio.testing.AppTest

/** The explore map (stand-in map library) through MainActivity: pins, clusters, area searches, locate me. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class ExploreMapJobTest : AppTest() {
    /**
     * Requiring the Image role tells a pin apart from the list row that has the same title.
     */
    private fun isPin(title: String) =
        hasContentDescription(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Image)

    private fun pin(title: String) = rule.onNode(isPin(title))

    /**
     * Counts nodes whose text matches exactly, on the merged tree.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /** Lets the map come to rest (it counts as idle 400 ms after its last move). */
    private fun settle() {
        // One second of looper time is more than the 400 ms the map needs to count as idle.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        rule.waitForIdle()
    }

    @Test
    fun pinsSelectAndClearClustersZoomAreasAreSearchedPickModeAndLocateMe() {
        rule.startApp(city = 601)
        rule.waitFor("۴ نتیجه")
        // The first root is the activity's window, which holds the map.
        val map = rule.onAllNodes(isRoot()).onFirst()

        // A pin tap names the pin and scrolls the list to its row; a tap on the map clears it.
        pin("فیزیوتراپی حرکت").performClick()
        // Two nodes carry the title: the row and the label naming the selected pin.
        rule.waitUntil(15_000) { count("فیزیوتراپی حرکت") == 2 }
        rule.waitUntil(15_000) {
            // A scroll value above zero means the list has moved toward the pin's row.
            rule.results().fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value() > 0f
        }
        // A tap near the right edge at y 300 lands on open map, and clearing the selection leaves
        // one node with the title.
        map.performTouchInput { click(Offset(width * 0.9f, 300f)) }
        rule.waitUntil(15_000) { count("فیزیوتراپی حرکت") == 1 }

        // Tapping the cluster badge that shows 2.
        rule.onNodeWithText("۲").performClick()
        // The cluster's two pins, 70 m apart, come apart.
        rule.waitUntilAtLeastOneExists(isPin("درمانگاه شفا"), 15_000)
        pin("آرایشگاه مردانه آراد").assertExists()

        // A long press on the map starts a search of the area around it.
        map.performTouchInput { longClick(Offset(width * 0.9f, 300f)) }
        rule.waitFor("مراکز در این محدوده")
        // A small pan that settles offers nothing; a far pan after it does.
        settle()
        map.performTouchInput { swipe(Offset(width * 0.8f, 320f), Offset(width * 0.75f, 320f), 300) }
        settle()
        // A pan of 5% of the width, once settled, offers no new area search; the later pan of 60%
        // does.
        assertEquals(0, count("جستجو در این محدوده"))
        map.performTouchInput { swipe(Offset(width * 0.8f, 320f), Offset(width * 0.2f, 320f), 300) }
        rule.waitFor("جستجو در این محدوده")
        rule.onNodeWithText("جستجو در این محدوده").performClick()
        rule.waitUntilDoesNotExist(hasText("جستجو در این محدوده"), 15_000)

        rule.onNodeWithContentDescription("انتخاب محل روی نقشه").performClick()
        rule.waitFor("نقشه را جابه‌جا کنید")
        rule.onNodeWithText("خودِ محدوده").performClick()
        rule.waitUntilDoesNotExist(hasText("نقشه را جابه‌جا کنید"), 15_000)

        val app = ApplicationProvider.getApplicationContext<Application>()
        // Permission and GPS are set up before the locate tap; the fix is simulated after it, for
        // the app's request to receive.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        rule.onNodeWithContentDescription("موقعیت من").performClick()
        location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.08
            longitude = 46.29
            time = System.currentTimeMillis()
        })
        // The fix turns the list heading into the nearby heading.
        rule.waitFor("مراکز نزدیک شما")
    }
}
