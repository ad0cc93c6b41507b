/*
 * Gives a composable a one-shot location fix. rememberLocationRequester builds one
 * FrameworkLocationRequester per Context and wires the permission launcher into it through the
 * askPermission hook. request either locates at once or launches the permission dialog, whose
 * callback then calls locate or reports a denial. Every outcome passes through report, which
 * stores it as lastResult before delivering it, so openSettings can choose between the location
 * settings and the app details page.
 */
package xyz.garrira.javid.belvirio.core.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import android.os.CancellationSignal

/**
 * Fine and coarse are requested together. Holding either one counts as granted, both in
 * isPermissionGranted and in the launcher callback.
 */
private val LOCATION_PERMISSIONS =
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * One-shot location for a composable. [LocationRequester.request] asks for the location permission
 * when it is missing, checks that location is turned on, takes one fix from the framework
 * LocationManager and reports it to the latest [onResult] as a [LocationResult].
 * [LocationRequester.openSettings] opens the location settings after a [LocationResult.Disabled],
 * and the app's settings page otherwise.
 */
@Composable
fun rememberLocationRequester(onResult: (LocationResult) -> Unit): LocationRequester {
    val context = LocalContext.current
    // Holding onResult in updated state lets the remembered requester always call the newest
    // callback without being rebuilt when the lambda changes.
    val latest = rememberUpdatedState(onResult)
    // Keyed on context only, so the requester and its lastResult survive recompositions.
    val requester = remember(context) { FrameworkLocationRequester(context) { latest.value(it) } }
    // One grant is enough to go on to locate. PermissionDenied is reported only when every
    // requested permission is refused.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) requester.locate() else requester.report(LocationResult.PermissionDenied)
    }
    // Reassigned on each composition so the hook always launches the current launcher. request
    // calls it when no permission is held.
    requester.askPermission = { launcher.launch(LOCATION_PERMISSIONS) }
    return requester
}

private class FrameworkLocationRequester(
    private val context: Context,
    private val deliver: (LocationResult) -> Unit,
) : LocationRequester {
    var askPermission: () -> Unit = {}
    /**
     * Null until the first report. Only a Disabled value sends openSettings to the location
     * settings screen.
     */
    private var lastResult: LocationResult? = null

    override fun request() {
        if (isPermissionGranted()) locate() else askPermission()
    }

    override fun isPermissionGranted(): Boolean = LOCATION_PERMISSIONS.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    override fun openSettings() {
        val intent = if (lastResult == LocationResult.Disabled) {
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        } else {
            // The app details action needs a package URI naming this app.
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        }
        // NEW_TASK lets a non-Activity context start the screen. Any exception from startActivity
        // is swallowed and nothing is reported.
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    fun report(result: LocationResult) {
        // Stored before delivery, so a callback that calls openSettings already sees this result.
        lastResult = result
        deliver(result)
    }

    /** Permission is granted here; the fix comes back on the main thread. */
    @Suppress("MissingPermission")
    fun locate() {
        val manager = context.getSystemService(LocationManager::class.java)
        // A missing LocationManager is treated the same as location switched off.
        if (manager == null || !LocationManagerCompat.isLocationEnabled(manager)) {
            report(LocationResult.Disabled)
            return
        }
        // GPS is preferred over network. A provider whose enabled check throws counts as disabled.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        if (provider == null) {
            // Location is on, but neither GPS nor network can be used.
            report(LocationResult.Unavailable)
            return
        }
        try {
            // No cancellation signal is passed. The callback runs on the main executor, and a null
            // location becomes Unavailable.
            LocationManagerCompat.getCurrentLocation(
                manager, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(context),
            ) { location ->
                report(if (location == null) LocationResult.Unavailable else LocationResult.Success(location.latitude, location.longitude))
            }
        } catch (_: SecurityException) {
            // Permission can be revoked between the check and this call, which surfaces here as a
            // SecurityException.
            report(LocationResult.PermissionDenied)
        }
    }
}
