package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.core.location.LocationResult
import xyz.garrira.javid.belvirio.core.location.driveEstimate
import xyz.garrira.javid.belvirio.core.location.label
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.formatDistance

// Shows the straight-line distance to the business with a rough drive estimate,
// or the state of locating the user.
@Composable
private fun DistanceBlock(
    state: BusinessMapState,
    onLocate: () -> Unit,
    onSettings: () -> Unit,
) {
    val km = distanceKm(state)
    // Order matters: a known distance wins over a location problem, so a saved position still
    // shows a distance even when a fresh fix failed. Only when there is neither does the spinner
    // show.
    val view = when {
        km != null -> DistanceView.Known(
            text = formatDistance(km),
            drive = driveEstimate(km).let { "مسیر حدودی ${formatDistance(it.roadKm)} · ${it.label()}" },
            fromSaved = !state.fresh,
        )
        state.locationProblem != null -> DistanceView.Problem(state.locationProblem)
        else -> DistanceView.Locating
    }

    // The new state fades in over 220 ms while sliding up from a quarter of its height. The old
    // one fades out faster, over 120 ms, so the two barely overlap.
    AnimatedContent(
        targetState = view,
        transitionSpec = {
            (fadeIn(tween(220)) + slideInVertically { it / 4 }) togetherWith
                (fadeOut(tween(120)))
        },
        label = "distance",
    ) { current ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant, Radius.md)
                .padding(Space.md),
        ) {
            // Branch on `current`, not `view`, so the outgoing content keeps showing its own state
            // while it fades out.
            when (current) {
                DistanceView.Locating -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(Space.sm))
                    Text("در حال پیدا کردن موقعیت شما…", style = MaterialTheme.typography.bodyMedium)
                }
                is DistanceView.Known -> {
                    Text(
                        "فاصله مستقیم تا مرکز",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        current.text,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(current.drive, style = MaterialTheme.typography.bodyMedium)
                    // The distance came from a stored position rather than a fresh one, so it may
                    // be stale.
                    if (current.fromSaved) {
                        Text(
                            "بر اساس آخرین موقعیت ذخیره‌شده",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                is DistanceView.Problem -> {
                    Text(
                        when (current.result) {
                            LocationResult.PermissionDenied -> "برای فاصله، دسترسی به موقعیت را بدهید"
                            LocationResult.Disabled -> "موقعیت‌یاب گوشی خاموش است"
                            else -> "موقعیت شما پیدا نشد"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Only Unavailable retries locating in place. PermissionDenied, Disabled and
                    // any other result open settings instead, since the user has to change
                    // something there first.
                    TextButton(
                        onClick = if (current.result == LocationResult.Unavailable) onLocate else onSettings,
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // The label follows the same Unavailable test as `onClick`, so the wording
                        // always matches the action.
                        Text(if (current.result == LocationResult.Unavailable) "تلاش دوباره" else "رفتن به تنظیمات")
                    }
                }
            }
        }
    }
}
