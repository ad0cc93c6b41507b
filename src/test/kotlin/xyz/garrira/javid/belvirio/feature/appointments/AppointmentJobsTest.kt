/*
 * Drives the appointments tab and the appointment detail screen end to end through the launched
 * app, against the Backend test server, using the shared AppTest helpers on the Compose rule. The
 * first test starts with a token the server rejects and signs in by SMS code. It then walks the
 * status tabs, books from outside the app, pulls to refresh and finishes that payment in cash. The
 * second test books before launch, resumes payment on the gateway and checks the browser intent
 * that goes out, then cancels the booking and opens the business page. Each test relies on
 * quietStart running first.
 */
package xyz.garrira.javid.belvirio.feature.appointments

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xyz.garrira.javid.belvirio.testing.AppTest
import xyz.garrira.javid.belvirio.testing.Backend
import xyz.garrira.javid.belvirio.testing.at
import xyz.garrira.javid.belvirio.testing.bookingDay
import xyz.garrira.javid.belvirio.testing.launchApp
import xyz.garrira.javid.belvirio.testing.pastSplash
import xyz.garrira.javid.belvirio.testing.quietStart
import xyz.garrira.javid.belvirio.testing.see
import xyz.garrira.javid.belvirio.testing.smsCode
import xyz.garrira.javid.belvirio.testing.tap
import xyz.garrira.javid.belvirio.testing.type

/** J27 my appointments and J28 appointment detail, through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class AppointmentJobsTest : AppTest() {
    @Before
    fun quiet() = quietStart()

    @Test
    fun aRejectedTokenAsksToSignInThenTabsRefreshShowsAHoldMadeElsewhereAndItsPaymentIsCompletedInCash() {
        // "expired" is a token the server does not know, so the appointments tab has to show the
        // sign-in prompt instead of a list.
        launchApp(city = 301, token = "expired")
        rule.pastSplash()
        rule.tap("نوبت‌های من")
        rule.see("برای دیدن نوبت‌هایتان وارد شوید")
        rule.tap("ورود یا ثبت‌نام")
        // smsCode fetches the code the server issued for this number, so typing it completes login
        // without a real message.
        rule.type(rule.smsCode("09121234567"))
        rule.see("نوبتی در این بخش ندارید")
        rule.tap("لغو شده")
        rule.see("آرایشگاه بانو مهسا")
        rule.tap("گذشته")
        rule.see("کلینیک دندان‌پزشکی لبخند")

        // Books business 60 at 10:00 on the booking day through the API with a separate sign-in,
        // so the hold exists only on the server until the list is reloaded.
        Backend.book(Backend.signIn(), 60, bookingDay().first.at(10))
        // Swipes down on the first scrollable node to trigger pull-to-refresh; without this the
        // new hold would not show under the upcoming tab.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performTouchInput { swipeDown() }
        rule.tap("آینده")
        rule.see("آرایشگاه نقش جهان")
        rule.see("در انتظار پرداخت بیعانه")
        rule.tap("ادامه پرداخت")
        rule.see("مبلغ بیعانه: ۳۰٬۰۰۰ تومان")
        rule.tap("پرداخت در محل")
        rule.tap("ثبت")
        rule.see("نوبت شما ثبت شد")
        rule.tap("نوبت‌های من")
        rule.see("در انتظار تایید مرکز")
    }

    @Test
    fun detailResumesAHeldPaymentOnTheGatewayThenCancelsAfterConfirmingAndOpensTheBusiness() {
        val token = Backend.signIn()
        Backend.book(token, 1, bookingDay().first.at(11))
        launchApp(city = 101, token = token)
        rule.pastSplash()
        rule.tap("نوبت‌های من")
        rule.tap("مطب دکتر سارا احمدی")
        rule.see("جزئیات نوبت")
        rule.tap("تکمیل پرداخت")
        rule.tap("پرداخت")
        rule.see("پرداخت در صفحهٔ بانک ادامه دارد")
        // Robolectric records the activities the app starts, so the gateway step can be checked
        // for a VIEW intent aimed at a gateway path under the server's base URL.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString, opened.dataString!!.startsWith("${Backend.baseUrl}/gateway/"))

        // Goes back to the list and reopens the same appointment, now still held, to cancel it
        // from its detail screen.
        rule.tap("نوبت‌های من")
        rule.tap("مطب دکتر سارا احمدی")
        rule.tap("لغو نوبت")
        rule.tap("بله، لغو شود")
        rule.see("نوبت لغو شد")
        rule.see("لغو شده")
        rule.tap("صفحه مرکز")
        rule.see("رزرو نوبت")
    }
}
