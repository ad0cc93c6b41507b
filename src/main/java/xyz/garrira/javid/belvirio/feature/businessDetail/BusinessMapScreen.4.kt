package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.core.location.driveEstimate
import xyz.garrira.javid.belvirio.core.location.label
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.formatDistance

/** Straight-line distance, approximate road distance and drive estimate. */
@Composable
private fun ArrivalLabel(distanceKm: Double) {
    val reducedMotion = LocalReducedMotion.current

    // Spring entrance — the label pops in when it first appears; with
    // reduced motion it starts fully shown.
    val entrance = remember { Animatable(if (reducedMotion) 1f else 0f) }
    LaunchedEffect(Unit) {
        // Damping 0.5 overshoots past 1 before settling, so the scale briefly goes above full
        // size. With reduced motion the value already sits at 1, so this call does nothing. The
        // motion setting is read only on first composition.
        entrance.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
    }
    // The estimate is recomputed only when distanceKm changes, not on every recomposition.
    val estimate = remember(distanceKm) { driveEstimate(distanceKm) }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .graphicsLayer {
                // The value is read inside the layer block, so each animation frame only redraws
                // the layer and does not recompose the Column.
                val s = entrance.value
                // Maps 0..1 to 0.6..1.0. An overshoot of s = 1.1 gives a scale of 1.04.
                scaleX = 0.6f + s * 0.4f
                scaleY = 0.6f + s * 0.4f
                // Alpha is clamped because the spring overshoot can push s above 1.
                alpha = s.coerceIn(0f, 1f)
                // Scaling is anchored at the bottom centre, so the label grows upward from its
                // lower edge.
                transformOrigin = TransformOrigin(0.5f, 1f)
            }
            .shadow(10.dp, RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
            .padding(horizontal = Space.md, vertical = Space.sm),
    ) {
        Text(
            formatDistance(distanceKm),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Text(
            "مسیر حدودی ${formatDistance(estimate.roadKm)}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            label(estimate),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Floating trip controls — where the route starts from and its
 *  destination. */
@Composable
private fun TripControls(
    destinationIcon: ImageVector,
    locating: Boolean,
    onOrigin: () -> Unit,
    onDestination: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fixed 48dp width is what the fillMaxWidth buttons inside share.
    Surface(
        modifier = modifier.width(48.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 6.dp,
    ) {
        Column {
            // Origin: locating spins until we know where we are.
            IconButton(onClick = onOrigin, modifier = Modifier.fillMaxWidth()) {
                val originIcon = remember { Icons.Outlined.MyLocation }
                if (locating) {
                    // This transition exists only while locating is true. When it turns false, the
                    // transition leaves composition and the spinning stops.
                    val spin = androidx.compose.animation.core.rememberInfiniteTransition(
                        label = "locating",
                    )
                    // Linear 0 to 360 over 1100 ms gives a constant speed with no visible pause
                    // when the angle wraps.
                    val rotation by spin.animateFloat(
                        initialValue = 0f,
                        targetValue = 360f,
                        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                            androidx.compose.animation.core.tween(
                                durationMillis = 1100,
                                easing = androidx.compose.animation.core.LinearEasing,
                            ),
                        ),
                        label = "locatingRotation",
                    )
                    Icon(
                        originIcon,
                        "در حال یافتن موقعیت من",
                        modifier = Modifier.graphicsLayer { rotationZ = rotation },
                    )
                } else {
                    Icon(originIcon, "مبدأ مسیر (موقعیت من)")
                }
            }
            HorizontalDivider()
            IconButton(onClick = onDestination, modifier = Modifier.fillMaxWidth()) {
                Icon(destinationIcon, "مقصد مسیر")
            }
        }
    }
}
