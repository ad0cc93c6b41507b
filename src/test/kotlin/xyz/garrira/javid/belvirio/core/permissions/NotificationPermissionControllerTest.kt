/*
 * Checks that the notification permission controller, taken from its composable factory inside a
 * Compose test rule on Robolectric, stops asking to prompt once the app holds POST_NOTIFICATIONS.
 */
package xyz.garrira.javid.belvirio.core.permissions

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationPermissionControllerTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The controller only exists inside composition, so it is captured from setContent.
     * waitForIdle makes sure the composition has run before c is read; otherwise reading the
     * lateinit would throw.
     */
    private fun controller(): NotificationPermissionController {
        lateinit var c: NotificationPermissionController
        rule.setContent { c = rememberNotificationPermissionController() }
        rule.waitForIdle()
        return c
    }

    @Test
    fun neverPromptsOnceGranted() {
        val c = controller()
        assertTrue(c.shouldPrompt())
        // The permission is granted through the Robolectric shadow of the application. The same
        // controller instance is expected to see the grant without being recreated.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(c.shouldPrompt())
    }
}
