/*
 * Drives the profile tab end to end through MainActivity against the test backend, with one
 * signed-in visitor and one locally saved business. It edits the name and bio, then crops a wide
 * picked image into the avatar and checks that the stored file is square before removing it. It
 * then picks an insurance, checks the saved count and signs out, each step waiting on text the
 * screen shows.
 */
package xyz.garrira.javid.belvirio.feature.profile

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.testing.AppTest
import xyz.garrira.javid.belvirio.testing.Backend
import xyz.garrira.javid.belvirio.testing.launchApp
import xyz.garrira.javid.belvirio.testing.pastSplash
import xyz.garrira.javid.belvirio.testing.pickImage
import xyz.garrira.javid.belvirio.testing.quietStart
import xyz.garrira.javid.belvirio.testing.see
import xyz.garrira.javid.belvirio.testing.seen
import xyz.garrira.javid.belvirio.testing.tap
import xyz.garrira.javid.belvirio.testing.type
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import javax.imageio.ImageIO

/** J29 profile, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ProfileJobsTest : AppTest() {
    @Test
    fun profileCountsEditsNameAndBioSetsAndRemovesTheAvatarPicksInsuranceFollowsALinkAndSignsOut() {
        quietStart()
        // This single saved business is the one expected in the count near the end.
        runBlocking { PreferencesManager.toggleSavedBusiness(1) }
        val token = Backend.signIn()
        val app = launchApp(city = 101, token = token)
        // The splash swallows touches, so the clock is moved past it before anything is tapped.
        rule.pastSplash()
        rule.tap("پروفایل")
        rule.see("مریم حسینی")
        rule.see("۴")
        rule.see("۱")

        rule.tap("ویرایش پروفایل")
        rule.type("ع")
        rule.tap("ذخیره")
        // A one-character name is not saved: the form and the old name both stay on screen.
        assertTrue(rule.seen("ذخیره") && rule.seen("مریم حسینی"))
        rule.type("  سارا   احمدی ")
        rule.type("کوهنورد", index = 1)
        rule.tap("ذخیره")
        rule.see("کوهنورد")
        // The leading, trailing and doubled spaces typed above are gone from the saved name.
        rule.see("سارا احمدی")

        rule.tap("تغییر عکس")
        // A 128 × 64 PNG, twice as wide as high, is written in memory and handed back as the
        // picker's result.
        app.pickImage(ByteArrayOutputStream().also { ImageIO.write(BufferedImage(128, 64, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())
        rule.see("برش عکس پروفایل")
        // Pinched inward below the first zoom, the wide picture is still cut to a square.
        rule.onAllNodes(isRoot()).onLast().performTouchInput {
            // The fingers start 300 px apart and end 40 px apart around the centre.
            pinch(center - Offset(150f, 0f), center - Offset(20f, 0f), center + Offset(150f, 0f), center + Offset(20f, 0f))
        }
        rule.tap("تایید و برش")
        rule.see("حذف عکس")
        val avatar = Regex("\"avatar\":\"([^\"]+)\"").find(Backend.call("GET", "auth/me/", token))!!.groupValues[1]
        // Downloads the file named in auth/me and compares its width and height.
        ImageIO.read(URI(avatar).toURL()).run { assertEquals(width, height) }
        rule.tap("حذف عکس")
        rule.waitUntil(15_000) { !rule.seen("حذف عکس") }

        rule.tap("بیمهٔ من")
        rule.tap("بیمه دی")
        rule.see("بیمه دی")
        rule.tap("نشان‌شده‌ها", first = true)
        rule.see("۱ مرکز")
        rule.tap("پروفایل")
        rule.tap("خروج از حساب")
        rule.tap("خروج")
        rule.see("با ورود، نوبت‌ها و پروفایل خود را ببینید")
    }
}
