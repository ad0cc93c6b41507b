package xyz.garrira.javid.belvirio.feature.explore

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.feature.promo.PromoViewModel
import xyz.garrira.javid.belvirio.testing.Backend

/** Saving, promos, stories and the owner invite on the explore screen, through MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class ExploreExtrasJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun start() {
        Backend.start()
    }

    private fun waitForDetail(title: String) {
        rule.waitUntilAtLeastOneExists(hasContentDescription("بازگشت"), 15_000)
        rule.waitFor(title)
    }

    private fun nextViewIntent(): Intent =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity

    @Test
    fun savedFromTheRowsAreListedInTheSavedTabAndOpen() {
        rule.startApp(city = 601)
        rule.waitFor("۴ نتیجه")
        rule.expandSheet()
        repeat(3) { rule.onAllNodesWithContentDescription("ذخیره")[0].performClick() }
        rule.onAllNodesWithContentDescription("حذف از ذخیره‌ها")[1].performClick()
        rule.onAllNodesWithContentDescription("حذف از ذخیره‌ها").assertCountEquals(2)

        rule.onNodeWithText("نشان‌شده‌ها").performClick()
        rule.waitFor("۲ مرکز")
        rule.onNodeWithText("آرایشگاه مردانه آراد").assertDoesNotExist()
        rule.row("درمانگاه شفا").assertExists()
        rule.row("دفتر حسابداری ارقام").performClick()
        waitForDetail("دفتر حسابداری ارقام")
    }

    @Test
    fun promoOpensItsBusinessALinkPromoOpensTheLinkAndClosedPromosGo() {
        PromoViewModel.resetDismissed()
        rule.startApp(city = 101)
        rule.waitFor("۲۰٪ تخفیف اولین جرم‌گیری در کلینیک لبخند")
        rule.onNodeWithText("۲۰٪ تخفیف اولین جرم‌گیری در کلینیک لبخند").performClick()
        waitForDetail("کلینیک دندان‌پزشکی لبخند")
        Espresso.pressBack()

        rule.waitFor("۶ نتیجه")
        rule.onNodeWithContentDescription("بستن").performClick()
        rule.waitFor("صاحب کسب‌وکار هستید؟ نوبت‌دهی آنلاین را رایگان شروع کنید")
        rule.onNodeWithText("صاحب کسب‌وکار هستید؟ نوبت‌دهی آنلاین را رایگان شروع کنید").performClick()
        with(nextViewIntent()) {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("${Backend.baseUrl}/owners/", dataString)
        }
        rule.onNodeWithContentDescription("بستن").performClick()
        rule.waitUntilDoesNotExist(hasContentDescription("بستن"), 15_000)
    }

    @Test
    fun ownerInviteRowOpensTheLandingPage() {
        rule.startApp(city = 601)
        rule.waitFor("۴ نتیجه")
        rule.expandSheet()
        rule.onNodeWithText("صاحب کسب‌وکار هستید؟").performClick()
        with(nextViewIntent()) {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("https://samplebrand.example", dataString)
        }
    }
}
