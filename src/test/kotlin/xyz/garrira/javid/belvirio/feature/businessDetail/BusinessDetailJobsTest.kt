/*
 * UI tests for the business detail screen built on the DetailJobTest helpers, which open
 * businesses, set the device position, grant or deny permissions and pull the next intent the app
 * started. The first test checks content and distance before and after a position is delivered,
 * then makes a follower count change on the server and pulls to refresh. The next two check the
 * intents from calling, sharing, social links and directions, and the map screen's permission
 * notice and route. The last opens portfolio and certificate images in the viewer and closes them.
 * Intents are read one by one after each tap, so taps and asserts must stay in the same order.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.garrira.javid.belvirio.testing.Backend

/** J17 detail screen, J19 call / share / social / directions, J20 business map, J21 showcase. */
class BusinessDetailJobsTest : DetailJobTest() {
    @Test
    fun detailShowsTheBusinessWithItsDistanceAndRefreshesAChangeAnUnclaimedOneItsOwnForm() {
        // locationAt sets what the next position request reports; the distance shows only after
        // tapping my location and deliverFix.
        locationAt(35.7575, 51.41)
        launch()
        open("دفتر وکالت رضا کریمی")
        // An unclaimed business shows these two notices in place of online booking.
        see("این مرکز هنوز نوبت آنلاین ندارد", "اطلاعات از منابع عمومی است و ممکن است قدیمی باشد")
        back()
        tapIcon("موقعیت من")
        deliverFix()
        see("۳.۱ کیلومتر")
        open("مطب دکتر سارا احمدی")
        see(
            "مطب دکتر سارا احمدی", "۳.۱ کیلومتر", "لطفاً ده دقیقه پیش از نوبت حاضر باشید.",
            "پزشک عمومی با ۱۵ سال سابقه", "ویزیت عمومی", "تأمین اجتماعی", "بیعانه ۵۰٬۰۰۰ تومان هنگام رزرو",
            "کارت به کارت", "۰۹:۰۰ – ۱۷:۰۰", "تهران، یوسف‌آباد، خیابان بیست و یکم، پلاک ۱۲", "اینستاگرام", "تلگرام",
        )
        see(hasContentDescription("نقشه محل مطب دکتر سارا احمدی", substring = true))
        // The status line depends on the current time, so any of the three opening states followed
        // by the separator is accepted.
        until { texts().any { Regex("^(باز است|به‌زودی بسته می‌شود|بسته) · ").containsMatchIn(it) } }
        see(text("· ۳.۱ کیلومتر"))
        see(text("۴۱"))

        // Follows business 1 as a separately signed-in user, so the screen shows 42 instead of 41
        // only after it reloads.
        Backend.call("POST", "businesses/1/follow/", Backend.signIn())
        // Pull-to-refresh by swiping down from just under the top of the first vertical scroll;
        // the block returns true, so until ends after the first swipe that completes.
        until { rule.onAllNodes(verticalScroll).onFirst().performTouchInput { swipeDown(startY = top + 10, endY = top + 900) }; true }
        see(text("۴۲"))
    }

    @Test
    fun callBothNumbersShareASocialLinkAndDirectionsAfterTheSettingsDialog() {
        launch()
        open("کلینیک دندان‌پزشکی لبخند")
        tap("۰۲۱۲۲۳۳۴۴۵۵")
        // Pairs action and data so a single assertEquals checks both, here the landline and then
        // the mobile number.
        nextIntent().let { assertEquals(Intent.ACTION_DIAL to "tel:02122334455", it.action to it.dataString) }
        tap("۰۹۱۲۱۱۱۰۰۰۰")
        assertEquals("tel:09121110000", nextIntent().dataString)
        tapIcon("اشتراک")
        nextIntent().let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            // Reads the wrapped share intent from the chooser; the untyped getParcelableExtra is
            // deprecated on newer Android versions, hence the suppression.
            @Suppress("DEPRECATION")
            val shared = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(shared.startsWith("کلینیک دندان‌پزشکی لبخند"))
        }
        tap("اینستاگرام")
        nextIntent().let { assertEquals(Intent.ACTION_VIEW to "https://instagram.com/labkhand.clinic", it.action to it.dataString) }

        tapIcon("مسیریابی")
        // Denying shows a notice with a settings shortcut; after locationAt, a second tap delivers
        // a position and the directions launch a geo URI.
        denyPermissionRequest()
        see("اجازه موقعیت لازم است")
        tap("تنظیمات")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextIntent().action)
        locationAt(35.70, 51.40)
        tapIcon("مسیریابی")
        deliverFix()
        assertTrue(nextIntent().dataString!!.startsWith("geo:35.7575,51.41"))
    }

    @Test
    fun businessMapDeniedShowsItsNoticeThenDrawsTheRouteFromMyLocation() {
        launch()
        open("کلینیک دندان‌پزشکی لبخند")
        tap("نمایش روی نقشه")
        denyPermissionRequest()
        see("برای فاصله، دسترسی به موقعیت را بدهید")
        locationAt(35.70, 51.40)
        tapIcon("موقعیت من")
        deliverFix()
        // The straight-line distance from 35.70, 51.40 to the clinic is expected to read 6.5 km.
        see("فاصله مستقیم تا مرکز", "۶.۵ کیلومتر")
        // The arrival label on the pin joins the distance card once the route line is drawn.
        until { count(text("مسیر حدودی", substring = true)) == 2 }
    }

    @Test
    fun portfolioAndCertificateOpenInTheViewerAndClose() {
        launch()
        open("کلینیک دندان‌پزشکی لبخند")
        for (item in listOf("لمینت", "پروانه مطب")) {
            tap(item)
            // While the viewer is open the image appears twice by content description, and once
            // again after closing.
            until { count(hasContentDescription(item)) == 2 }
            tapIcon("بستن")
            until { count(hasContentDescription(item)) == 1 }
        }
    }
}
