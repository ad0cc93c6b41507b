/*
 * Runs a bouncy, low-stiffness spring on a check mark's disc value, suspending until the spring
 * settles at 1f.
 */
package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

// Springs the disc up to 1f.
private suspend fun animateCheckDisc(disc: Animatable<Float, AnimationVector1D>) {
    disc.animateTo(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
    )
}
