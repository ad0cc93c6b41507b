/*
 * Draws loading placeholders by clipping to a shape and painting a three-stop gradient whose
 * horizontal position an infinite transition moves on every frame.
 */
package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape

/** A loading placeholder: the area of [modifier], clipped to [radius], with a moving sheen. */
@Composable
fun ShimmerBox(modifier: Modifier, radius: Shape) {
    Box(modifier.shimmer(radius))
}

/** Clips to [shape] and fills with a sheen that sweeps across every 1.2 s. */
@Composable
fun Modifier.shimmer(shape: Shape): Modifier {
    // Both colours come from the theme, so the placeholder follows light and dark schemes.
    val base = MaterialTheme.colorScheme.surfaceContainerHigh
    val light = MaterialTheme.colorScheme.surfaceContainerLowest
    // x runs linearly from -600 to 1600 px in 1.2 s, then jumps back. The band spans x to x+400,
    // so it starts at -600..-200 and ends at 1600..2000.
    val x by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = -600f,
        targetValue = 1600f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmerX",
    )
    // Beyond the band the gradient holds its end colours, which are both base, so only the 400 px
    // strip shows the lighter sheen.
    val brush = Brush.linearGradient(listOf(base, light, base), start = Offset(x, 0f), end = Offset(x + 400f, 0f))
    // Clipping before painting keeps the sheen inside the shape's corners.
    return clip(shape).background(brush)
}
