/*
 * Waits 120 ms, then eases a check mark's ring value to 1f with fast-out-slow-in easing, returning
 * once the tween ends.
 */
package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// Draws the ring over 700ms after a short delay.
private suspend fun animateCheckRing(ring: Animatable<Float, AnimationVector1D>) {
    delay(120)
    ring.animateTo(targetValue = 1f, animationSpec = tween(durationMillis = 700, easing = FastOutSlowInEasing))
}
