/*
 * Builds a composable that returns a directions callback: calling it records a pending destination
 * and asks for the device location. A successful location is saved to ClientPreferences with the
 * current epoch time, then pending state is cleared and the map opens at the destination. Any
 * other result is held in state and shown in a dialog that offers settings or a retry. Going to
 * settings sets a flag that the resume effect reads so it can request the location again. A
 * destination stays pending until success, cancel or dismiss.
 */
package xyz.garrira.javid.belvirio.core.location

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope
import xyz.garrira.javid.belvirio.core.prefs.ClientPreferences
import xyz.garrira.javid.belvirio.core.prefs.SavedLocation
import xyz.garrira.javid.belvirio.core.utils.openMap
import kotlin.time.Clock

@Composable
fun rememberDirections(): (Double, Double, String) -> Unit {
    val koinScope = currentKoinScope()
    // Preferences are looked up once per Koin scope, so recomposition does not fetch them again.
    val preferences = remember(koinScope) { koinScope.get<ClientPreferences>() }
    val scope = rememberCoroutineScope()
    var destination by remember { mutableStateOf<Destination?>(null) }
    var locationResult by remember { mutableStateOf<LocationResult?>(null) }
    var awaitingSettings by remember { mutableStateOf(false) }
    // Results that arrive with no pending destination are ignored, for example a late callback
    // after the user cancelled.
    val onLocation: (LocationResult) -> Unit = { result ->
        destination?.let { target ->
            if (result is LocationResult.Success) {
                // The save runs on the composition's coroutine scope, and openMap does not wait
                // for it to finish.
                scope.launch {
                    preferences.saveLocation(
                        SavedLocation(
                            result.latitude,
                            result.longitude,
                            Clock.System.now().toEpochMilliseconds()
                        )
                    )
                }
                destination = null
                locationResult = null
                openMap(target.latitude, target.longitude, target.label)
            } else {
                // Storing the failed result is what makes the dialog below appear.
                locationResult = result
            }
        }
    }
    val requester = rememberLocationRequester(onLocation)
    // After returning from the settings screen, request the location again if a destination is pending.
    LifecycleResumeEffect(Unit) {
        if (awaitingSettings) {
            // The flag is cleared first, so later resumes do not trigger another request.
            awaitingSettings = false
            if (destination != null) requester.request()
        }
        onPauseOrDispose { }
    }

    locationResult?.let { result ->
        val showSettings = result != LocationResult.Unavailable
        AlertDialog(
            onDismissRequest = {
                locationResult = null
                destination = null
            },
            confirmButton = {
                TextButton(onClick = {
                    locationResult = null
                    if (showSettings) {
                        // This is set before leaving the app, so the resume effect knows to
                        // request the location again on return.
                        awaitingSettings = true
                        requester.openSettings()
                    } else {
                        requester.request()
                    }
                }) {
                    Text(
                        if (showSettings) {
                            if (result == LocationResult.Disabled) "روشن کردن" else "تنظیمات"
                        } else {
                            "تلاش دوباره"
                        }
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    locationResult = null
                    destination = null
                }) { Text("انصراف") }
            },
            title = {
                Text(
                    when (result) {
                        LocationResult.Disabled -> "موقعیت خاموش است"
                        LocationResult.PermissionDenied -> "اجازه موقعیت لازم است"
                        else -> "موقعیت پیدا نشد"
                    }
                )
            },
            text = {
                Text(
                    when (result) {
                        LocationResult.Disabled -> "برای مسیریابی، موقعیت گوشی را روشن کنید."
                        LocationResult.PermissionDenied -> "برای مسیریابی، دسترسی به موقعیت را بدهید."
                        else -> "کمی بعد دوباره تلاش کنید."
                    }
                )
            }
        )
    }

    // Each call replaces any earlier pending destination before a new location request starts.
    return { latitude, longitude, label ->
        destination = Destination(latitude, longitude, label)
        requester.request()
    }
}
