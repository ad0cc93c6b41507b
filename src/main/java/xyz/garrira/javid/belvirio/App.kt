package xyz.garrira.javid.belvirio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import xyz.garrira.javid.belvirio.core.navigation.navHost.MainNavHost
import xyz.garrira.javid.belvirio.core.prefs.PreferencesManager
import xyz.garrira.javid.belvirio.core.state.ThemeStateHolder
import xyz.garrira.javid.belvirio.core.ui.components.LaunchSplash
import xyz.garrira.javid.belvirio.core.ui.components.ToastyHost
import xyz.garrira.javid.belvirio.core.ui.components.UiMessage
import xyz.garrira.javid.belvirio.core.ui.components.showToasty
import xyz.garrira.javid.belvirio.feature.stories.StoryViewerHost
import xyz.garrira.javid.belvirio.feature.version.VersionHandler
import xyz.garrira.javid.belvirio.feature.welcome.WelcomeScreen
import xyz.garrira.javid.belvirio.ui.theme.AppTheme

@Composable
fun App() {
    val themeMode by ThemeStateHolder.themeMode.collectAsState()

    // Observe the persisted theme mode for the lifetime of the composition.
    LaunchedEffect(Unit) {
        PreferencesManager.themeMode.collect {
        }
    }

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(Unit) {
        xyz.garrira.javid.belvirio.core.network.GlobalErrorManager.errorFlow.collect { error ->
            if (error is xyz.garrira.javid.belvirio.core.network.GlobalError.RateLimit) {
                // A separate coroutine means the collector never waits on the message and keeps
                // receiving errors.
                scope.launch {
                    snackbarHostState.showToasty(UiMessage.warning(error.message))
                }
            }
        }
    }

    // Re-sync the push token with the backend whenever the visitor token
    // becomes available, and decide then whether to show the notification prompt.
    val syncPushToken = koinInject<xyz.garrira.javid.belvirio.domain.usecase.push.SyncPushTokenUseCase>()
    val notificationPermission =
        xyz.garrira.javid.belvirio.core.permissions.rememberNotificationPermissionController()
    var showNotificationPrompt by remember { mutableStateOf(false) }
    // Seeded with the synchronously stored token, so the first composition already sees a saved
    // token and does not treat it as absent.
    val visitorToken by PreferencesManager.visitorToken.collectAsState(
        initial = PreferencesManager.getVisitorToken(),
    )
    // Keyed on the token, so the effect restarts each time it changes; a null token does nothing.
    // The prompt decision is made before the sync call.
    LaunchedEffect(visitorToken) {
        if (visitorToken != null) {
            // Decide whether to show the prompt, then sync the token.
            showNotificationPrompt = notificationPermission.shouldPrompt()
            syncPushToken()
        }
    }

    AppTheme(themeMode = themeMode) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The in-app update handler is skipped on iOS.
            if (!xyz.garrira.javid.belvirio.core.utils.AppInfo.isIOS) {
                VersionHandler()
            }

            // Welcome screen, shown until the user has dismissed it once.
            var showWelcome by remember {
                // Read once when first composed; later preference changes do not show the screen
                // again.
                mutableStateOf(!PreferencesManager.hasSeenWelcome())
            }

            if (showWelcome) {
                WelcomeScreen(
                    onGotIt = {
                        showWelcome = false
                        scope.launch { PreferencesManager.setWelcomeSeen() }
                    },
                )
            } else {
                MainNavHost()

                // Prompt shown over the navigator, regardless of the current tab.
                if (showNotificationPrompt) {
                    xyz.garrira.javid.belvirio.core.permissions.NotificationPromptSheet(
                        onAllow = {
                            showNotificationPrompt = false
                            notificationPermission.request()
                        },
                        onNotNow = {
                            showNotificationPrompt = false
                            notificationPermission.snooze()
                        },
                    )
                }
            }

            // Stories: a full-screen overlay above all routes.
            StoryViewerHost()

            ToastyHost(hostState = snackbarHostState)

            // Launch splash overlay
            LaunchSplash()
        }
    }
}
