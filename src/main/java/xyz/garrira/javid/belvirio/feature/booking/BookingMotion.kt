package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Motion primitives for the booking flow. Reduce-motion handling is centralized here
 * instead of scattering `if (reduced)` branches through every screen.
 *
 * - Selection settle: selectSpring (damping 0.5, stiffness 1500).
 * - Press feedback:   pressScale (scale 0.96).
 * - Step transition:  stepTransition.
 * - List entrance:    enterStagger (40ms per item, 360ms cap).
 */

val LocalReducedMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * The spring used for selection settle. Under reduce motion it snaps to the
 * final state instead of animating.
 */
fun <T> selectSpring(reduced: Boolean): AnimationSpec<T> =
    if (reduced) snap() else spring<T>(dampingRatio = 0.5f, stiffness = 1500f)

/** Subtle scale-down while pressed; no scaling under reduce motion. */
@Composable
fun Modifier.pressScale(
    interaction: InteractionSource,
    pressedScale: Float = 0.96f,
): Modifier {
    val reduced = LocalReducedMotion.current
    val pressed by interaction.collectIsPressedAsState()
    // Stiffness 10000 makes the press response almost instant; release springs back to 1f.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduced) pressedScale else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 10000f),
        label = "pressScale",
    )
    // Scaling in graphicsLayer happens at draw time, so layout size and neighbouring items don't
    // move.
    return graphicsLayer { scaleX = scale; scaleY = scale }
}

/**
 * One-shot staggered list entrance: each item fades/slides in once, in order,
 * with the delay capped so long lists stop waiting once the cap is reached. Under
 * reduce motion the item renders in its final state immediately.
 */
@Composable
fun Modifier.enterStagger(
    index: Int,
    key: Any = Unit,
    stepMillis: Int = 40,
): Modifier {
    val reduced = LocalReducedMotion.current
    // A new key restarts the entrance. Under reduce motion it starts at 1f and the effect below
    // never animates.
    val progress = remember(key) { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(key) {
        if (!reduced) {
            // Example: index 5 × 40ms waits 200ms; from index 9 on, the wait is capped at 360ms.
            delay((index * stepMillis).coerceAtMost(360).toLong())
            progress.animateTo(1f, tween(durationMillis = 280, easing = FastOutSlowInEasing))
        }
    }
    val density = LocalDensity.current
    val shiftPx = with(density) { 12.dp.toPx() }
    return graphicsLayer {
        alpha = progress.value
        // As progress goes from 0 to 1, the item rises from 12dp below into place while fading in.
        translationY = (1f - progress.value) * shiftPx
    }
}

/**
 * Per-crossing transition keyed on forward vs backward navigation. Compares the
 * initial and target step order to decide direction. Under reduce motion it uses a
 * short opacity-only fade with no displacement.
 */
fun AnimatedContentTransitionScope<BookingStep>.stepTransition(
    layoutDirection: LayoutDirection,
    reduced: Boolean,
): ContentTransform {
    if (reduced) {
        return fadeIn(tween(150)) togetherWith fadeOut(tween(150))
    }
    val forward = isForward(initialState, targetState)
    // In RTL, forward travel flips direction so new content comes from the reading-forward side.
    val sign = if (layoutDirection == LayoutDirection.Rtl) -1 else 1   // RTL flips horizontal travel
    val dir = if (forward) sign else -sign
    // A damping ratio of 1 settles without overshoot, so the slide never bounces past its target.
    val spec = spring<IntOffset>(dampingRatio = 1f, stiffness = 400f)
    // Forward in LTR: new content enters from a third of the width to the right, old content
    // leaves a quarter to the left. The 60ms fade-in delay lets the 140ms fade-out get ahead.
    return (slideInHorizontally(spec) { dir * it / 3 } + fadeIn(tween(220, delayMillis = 60)))
        .togetherWith(slideOutHorizontally(spec) { -dir * it / 4 } + fadeOut(tween(140)))
}
