/*
 * Shared ComposeTestRule helpers for the explore tests (starting the app, waiting for a text,
 * finding rows and the results list, expanding the sheet), plus Robolectric tests that drive the
 * explore list through MainActivity against StubServer and Backend. The tests cover a failed first
 * load with a retry and a pull to refresh, debounced and remembered searches, the category bar and
 * the filter sheet, and the city picker. Waits use the rule's own waitUntil variants with 15 s
 * limits. A result count shown as text is the sign that a load has finished.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.stub.StubServer
import xyz.garrira.javid.belvirio.testing.AppTest
import xyz.garrira.javid.belvirio.testing.Backend
import xyz.garrira.javid.belvirio.testing.launchApp

/** Opens the app and waits until the launch splash has gone. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.startApp(city: Int? = null, token: String? = null) {
    launchApp(city = city, token = token)
    // The splash text disappearing is taken as the app being ready; the wait is up to 30 s.
    waitUntilDoesNotExist(hasText("نوبت\u200cیار"), 30_000)
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.waitFor(text: String) = try {
    // Exact match on the text, waited for up to 15 s.
    waitUntilAtLeastOneExists(hasText(text), 15_000)
} catch (e: Throwable) {
    // The screen as it was, for the report.
    println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    throw e
}

/** A result row, found by its business title. */
internal fun ComposeTestRule.row(title: String) = onNode(hasText(title) and hasClickAction())

/**
 * The one node with a vertical scroll range is taken as the results list; onNode fails if several
 * match.
 */
internal fun ComposeTestRule.results() =
    onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

/** Drags the results sheet up from the top of the list (its lower part lies below the window). */
internal fun ComposeTestRule.expandSheet() =
    results().performTouchInput { swipe(Offset(centerX, 20f), Offset(centerX, -230f), 200) }

/** Explore through MainActivity against the stand-in, on a phone-sized window. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class ExploreListJobsTest : AppTest() {
    /**
     * A row's vertical position in the root, used to compare the order of two results; smaller
     * means higher.
     */
    private fun top(title: String) = rule.row(title).fetchSemanticsNode().positionInRoot.y

    @Test
    fun cityResultsRetryRefreshEmptyStateThenAllIranPagesOn() {
        // With the server stopped, the first load fails and the error state with its retry
        // appears.
        StubServer.stop()
        rule.startApp(city = 601)
        rule.waitFor("ارتباط برقرار نشد")
        // Restarted before the retry tap so the retry can succeed.
        Backend.start()
        // The sheet's default stop leaves the button under the tab bar: drag the sheet up first.
        rule.expandSheet()
        rule.onNodeWithText("تلاش دوباره").performClick()
        rule.waitFor("۴ نتیجه")
        rule.onNodeWithText("مراکز در تبریز").assertExists()
        // Before any follow, this row sits above the other one.
        assert(top("درمانگاه شفا") < top("فیزیوتراپی حرکت"))

        // A follow on the server lifts the business; pulling the list down shows the new order.
        val token = Backend.signIn()
        // The follow goes straight to the server, so the app learns of it only through the pull to
        // refresh below.
        Backend.call("POST", "businesses/104/follow/", token)
        rule.results().performTouchInput { swipeDown() }
        rule.waitUntil(15_000) { top("فیزیوتراپی حرکت") < top("درمانگاه شفا") }

        rule.onNodeWithText("دندان").performClick()
        // A category with no match in this city gives the empty state, whose clear-filters row
        // brings back all four results.
        rule.waitFor("نتیجه‌ای پیدا نشد")
        rule.row("پاک کردن فیلترها").performClick()
        rule.waitFor("۴ نتیجه")

        rule.onNodeWithContentDescription("تغییر موقعیت").performClick()
        rule.onNodeWithText("کل ایران").performClick()
        rule.waitFor("همه مراکز")
        // Scrolling to index 20 makes the list ask for more; the wait then retries scrolling to
        // key 114 until that item has loaded.
        rule.results().performScrollToIndex(20)
        rule.waitUntil(15_000) { runCatching { rule.results().performScrollToKey(114L) }.isSuccess }
        rule.row("تعمیرات لوازم خانگی امین").assertExists()
    }

    @Test
    fun searchIsDebouncedSubmittedOnesAreRememberedAndRecentsClear() {
        rule.startApp(city = 601)
        rule.waitFor("۴ نتیجه")
        // At this point the search field is the only node with a text action.
        val field = rule.onNode(hasSetTextAction())
        field.performClick()
        rule.onNodeWithText("پرجستجوها").assertExists()
        rule.onNodeWithText("جستجوهای اخیر").assertDoesNotExist()
        // A popular search entry runs its search at once.
        rule.onNodeWithText("فیزیوتراپی").performClick()
        rule.waitFor("۱ نتیجه")
        rule.row("فیزیوتراپی حرکت").assertExists()

        // Typing searches after a pause; a one-letter query is searched but not remembered.
        field.performTextReplacement("ش")
        rule.waitFor("۳ نتیجه")
        // The IME action submits the one-letter query, which the later check shows is still not
        // remembered.
        field.performImeAction()
        field.performTextReplacement("حرکت")
        rule.waitFor("۱ نتیجه")
        // The clear icon empties the field, and all four results return.
        rule.onNodeWithContentDescription("پاک کردن").performClick()
        rule.waitFor("۴ نتیجه")
        field.performClick()
        rule.waitFor("جستجوهای اخیر")
        // Two matches: the remembered recent entry and the popular one.
        rule.onAllNodesWithText("فیزیوتراپی").assertCountEquals(2)
        rule.onNodeWithText("ش").assertDoesNotExist()
        // The typed query was never submitted, so it is not remembered either.
        rule.onNodeWithText("حرکت").assertDoesNotExist()
        rule.onNodeWithText("پاک کردن").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("جستجوهای اخیر").fetchSemanticsNodes().isEmpty() }
        // With the recents cleared, only the popular entry is left.
        rule.onAllNodesWithText("فیزیوتراپی").assertCountEquals(1)
    }

    @Test
    fun categoryBarAndFilterSheetOnlineOnlyInsuranceSavedAsMineAndClearAll() {
        rule.startApp(city = 101)
        rule.waitFor("۶ نتیجه")
        rule.onNodeWithText("پزشک").performClick()
        rule.waitFor("مراکز پزشکی در تهران")
        rule.waitFor("۱ نتیجه")
        // Selecting all categories brings back the six results.
        rule.onNodeWithText("همه").performClick()
        rule.waitFor("۶ نتیجه")

        rule.onNodeWithContentDescription("جستجوی پیشرفته").performClick()
        rule.onNodeWithText("فقط نوبت آنلاین").performClick()
        // The sheet's button shows how many results the chosen filters give before they are
        // applied.
        rule.waitFor("نمایش ۵ نتیجه")
        rule.onNodeWithText("همه بیمه‌ها").performClick()
        // The insurance picker's search field is the last text field, drawn after the sheet's own.
        val search = rule.onAllNodes(hasSetTextAction()).onLast()
        search.performTextReplacement("پارسیان")
        // A name with no matching insurance gives the not-found text.
        rule.waitFor("بیمه‌ای با این نام پیدا نشد")
        search.performTextReplacement("دانا")
        rule.onNodeWithText("بیمه دانا").performClick()
        // The chosen insurance narrows the online-only results to two.
        rule.waitFor("نمایش ۲ نتیجه")
        rule.onNodeWithText("ذخیره به‌عنوان بیمه من").performClick()
        rule.waitFor("بیمه من")

        rule.onNodeWithText("پاک کردن همه").performClick()
        rule.waitFor("نمایش ۶ نتیجه")
        // Clear all resets the count to six and the insurance chip to all insurances, while the
        // saved insurance is kept, as the final check shows.
        rule.onNodeWithText("همه بیمه‌ها").assertExists()
        rule.onNodeWithText("نمایش ۶ نتیجه").performClick()
        // The saved insurance applies itself to a category that takes insurance: no physician here takes it.
        rule.onNodeWithText("پزشک").performClick()
        rule.waitFor("نتیجه‌ای پیدا نشد")
    }

    @Test
    fun cityPickerSearchProvinceThenCityRecentCitiesAndAllIran() {
        rule.startApp(city = 101)
        rule.waitFor("۶ نتیجه")
        rule.onNodeWithContentDescription("تغییر موقعیت").performClick()
        rule.waitFor("اخیراً استفاده شده")
        // Typing a prefix in the picker's search shows the matching city directly.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("تبر")
        rule.onNodeWithText("تبریز").performClick()
        rule.waitFor("مراکز در تبریز")
        rule.waitFor("۴ نتیجه")

        rule.onNodeWithContentDescription("تغییر موقعیت").performClick()
        rule.waitFor("اخیراً استفاده شده")
        // The recent entry shows the city together with its province.
        rule.onNode(hasText("تبریز") and hasText("آذربایجان شرقی")).assertExists()
        // Scrolls the picker's list to the item keyed p-10, so that province is composed before it
        // is clicked.
        rule.onAllNodes(hasScrollToKeyAction()).onLast().performScrollToKey("p-10")
        rule.onNodeWithText("گیلان").performClick()
        // A province is picked first, then a city within it.
        rule.onNodeWithText("رشت").performClick()
        rule.waitFor("مراکز در رشت")
        rule.waitFor("۲ نتیجه")

        rule.onNodeWithContentDescription("تغییر موقعیت").performClick()
        rule.waitFor("اخیراً استفاده شده")
        rule.onNode(hasText("رشت") and hasText("گیلان")).assertExists()
        rule.onNodeWithText("کل ایران").performClick()
        rule.waitFor("همه مراکز")
        // With the whole country chosen, the city chip shows all cities.
        rule.onNodeWithText("همه شهرها").assertExists()
    }
}
