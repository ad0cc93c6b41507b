/*
 * Shared base for Robolectric job tests on the business screens. Each test starts the backend in
 * @Before, launches MainActivity through launchApp and then drives it with semantics helpers that
 * all wait by polling through until. The until loop steps the Compose main clock and the main
 * looper together in 100 ms rounds, so see, tap, launch, open and nextIntent all tolerate screens
 * that are still loading. Dialogs are worked apart from the compose rule, by walking the dialog
 * window's own semantics tree. The location helpers run in order: locationAt grants permission and
 * enables GPS, then deliverFix hands the stored fix to the LocationManager shadow.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import org.robolectric.shadows.ShadowDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingPolicies
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xyz.garrira.javid.belvirio.MainActivity
import xyz.garrira.javid.belvirio.stub.StubServer
import xyz.garrira.javid.belvirio.testing.Backend
import xyz.garrira.javid.belvirio.testing.launchApp
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The business jobs as a person does them: MainActivity opened on Tehran, a business opened from an
 * Explore result, against the stand-in.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
abstract class DetailJobTest {
    /**
     * An empty rule launches no activity of its own, so nodes exist only after launch has started
     * MainActivity.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Assigned only in launch; denyPermissionRequest reads it, so that call must come after a
     * launch.
     */
    protected lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so each access asks ApplicationProvider again instead of holding one context.
     */
    protected val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun backend() {
        // The backend must be up before launch, because the first screen loads from it straight
        // away.
        Backend.start()
        // A one second idling timeout makes a query on a screen that never idles fail fast inside
        // until, where it is retried instead of blocking; the @After hook restores 60 s.
        IdlingPolicies.setMasterPolicyTimeout(1, TimeUnit.SECONDS)
        // Granted before any launch, so the app finds the notification permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * IdlingPolicies is global, so the short timeout set in backend is put back to 60 s after
     * every test.
     */
    @After
    fun idlingTimeout() = IdlingPolicies.setMasterPolicyTimeout(60, TimeUnit.SECONDS)

    /**
     * Steps the clock and the main looper until [done] holds. A screen still settling (Compose not
     * idle within the short idling timeout) counts as not done yet.
     */
    protected fun until(done: () -> Boolean) {
        // The deadline is wall-clock time and does not depend on the virtual clock that the loop
        // advances.
        val end = System.currentTimeMillis() + 20_000
        // runCatching turns a throwing check, such as an idling timeout or a missing node, into
        // false, so that round is retried.
        while (!runCatching(done).getOrDefault(false)) {
            // On timeout the message lists every text on screen; if even that query throws, the
            // list shows as null.
            check(System.currentTimeMillis() < end) { "timed out on: " + runCatching { texts() }.getOrNull() }
            // The clock and the looper move 100 ms together, so work delayed by 300 ms runs within
            // about three rounds.
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A short real sleep gives work off the main thread time to finish between rounds.
            Thread.sleep(10)
        }
    }

    /**
     * Counted on the unmerged tree, so a text inside a clickable row counts as a node of its own.
     */
    protected fun count(m: SemanticsMatcher) = rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().size
    protected fun text(t: String, substring: Boolean = false) = hasText(t, substring)
    /**
     * The texts of each text node joined into one string per node; used for the timeout message.
     */
    protected fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
    /**
     * Waits until at least one node matches; it fails only at until's 20 s deadline.
     */
    protected fun see(m: SemanticsMatcher) = until { count(m) > 0 }
    /**
     * Each text is awaited in turn as a substring match.
     */
    protected fun see(vararg texts: String) = texts.forEach { see(text(it, substring = true)) }

    /** Clicks the clickable node that shows [m] (its merged text or description). */
    protected fun tap(m: SemanticsMatcher) {
        // Only clickable nodes qualify, so a plain text inside a row never gets the click itself.
        val target = m and hasClickAction()
        // onFirst throws while nothing matches, which until treats as not done; the click is sent
        // as a semantics action, not a touch.
        until { rule.onAllNodes(target).onFirst().performSemanticsAction(SemanticsActions.OnClick); true }
    }
    protected fun tap(t: String) = tap(text(t, substring = true))
    /**
     * Matches by content description, for icon buttons that carry no text.
     */
    protected fun tapIcon(description: String) = tap(hasContentDescription(description))

    /**
     * A dialog holding a text field keeps Compose from settling here (layout never idles), so its
     * controls are worked through the dialog window's own semantics, as the test rule would.
     */
    private fun dialogNodes(): List<SemanticsNode> {
        // Flattens the view hierarchy depth first, each parent before its children.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())
        // The most recently shown dialog that is still showing; when there is none this throws,
        // and dialogNode's until retries.
        val dialog = ShadowDialog.getShownDialogs().last { it.isShowing }
        // The Compose view inside the dialog window implements RootForTest, and its semanticsOwner
        // exposes the dialog's own tree.
        val root = views(dialog.window!!.decorView).firstNotNullOf { it as? RootForTest }
        // Parents come before children, so firstOrNull picks the outermost matching node.
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
        return nodes(root.semanticsOwner.rootSemanticsNode)
    }

    private fun dialogNode(has: (SemanticsNode) -> Boolean): SemanticsNode {
        var node: SemanticsNode? = null
        // node is a var that the lambda assigns; the !! below holds because until returns only
        // once it is non-null.
        until { node = dialogNodes().firstOrNull(has); node != null }
        return node!!
    }

    /** Taps [label] in the open dialog once it is [enabled] (or checks it stays off); [closes]: waits for the dialogs to close. */
    protected fun dialogTap(label: String, enabled: Boolean = true, closes: Boolean = false) {
        val node = dialogNode {
            // A node qualifies when it is clickable, its enabled state equals enabled, and label
            // equals one of its texts or content descriptions exactly, not as a substring.
            SemanticsActions.OnClick in it.config && (SemanticsProperties.Disabled !in it.config) == enabled &&
                label in it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { t -> t.text } +
                it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
        }
        // With enabled false, finding the node only proves the control is shown and disabled; it
        // is not clicked.
        if (enabled) node.config[SemanticsActions.OnClick].action!!.invoke()
        // Waits until no shown dialog is still showing, not only the one that was tapped.
        if (closes) until { ShadowDialog.getShownDialogs().none { it.isShowing } }
    }

    protected fun dialogType(text: String) {
        // Replaces the text of the first dialog node that has a SetText action.
        dialogNode { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    protected fun launch(token: String? = null) {
        scenario = launchApp(city = 101, token = token)
        // Both must hold: the splash text is gone and a business entry with a known content
        // description is on screen.
        until { count(text("نوبت\u200cیار")) == 0 && count(hasContentDescription("مطب دکتر سارا احمدی")) > 0 }
    }

    protected fun open(title: String) {
        tap(hasContentDescription(title))
        // A text on the detail screen is the sign that the business has loaded.
        see(text("دنبال", substring = true))
    }

    protected fun back() = tapIcon("بازگشت")

    /** The login screen's steps for the registered visitor. */
    protected fun signInOnLoginScreen(phone: String = "09121234567") {
        see(text("شماره موبایل"))
        // The phone number goes into the first text field on screen.
        until { rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(phone); true }
        tap("دریافت کد")
        see(text("کد تایید"))
        // The code exists only after the request has reached StubServer; the !! on the next line
        // relies on this wait.
        until { StubServer.lastCode(phone) != null }
        until { rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(StubServer.lastCode(phone)!!); true }
    }

    /** Location granted and on; [fix] is handed to the next request. */
    protected fun locationAt(lat: Double, lng: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is only stored here and stamped with the current time; nothing reaches the app
        // until deliverFix.
        fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }
    }
    /**
     * Null until locationAt runs; deliverFix passes it on unchanged.
     */
    private var fix: Location? = null

    protected fun deliverFix() {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Idling the main looper runs the listener callbacks queued by the simulated fix.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the app's pending location permission request with a denial, as the system dialog does. */
    protected fun denyPermissionRequest() {
        // Reads the shadow inside onActivity and waits until the activity has recorded some
        // permission request.
        until { var asked = false; scenario.onActivity { asked = shadowOf(it).lastRequestedPermission != null }; asked }
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The reply uses the request's own code and denies each requested permission, so the
            // activity matches it to its pending request.
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
    }

    protected fun nextIntent(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call yields a started
        // activity only once.
        until { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Matches any container with a vertical scroll range, such as a list or a scrolling screen.
     */
    protected val verticalScroll = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
}
