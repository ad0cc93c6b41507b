/*
 * Shows a full-screen launch splash driven by three saved flags: booting clears after a fixed
 * minimum time, reveal is set through the mark's callback, and visible clears a hold time after
 * reveal, which starts the exit animation. While booting, the mark's track is dimmed and RingBand
 * spins a bright band over it. Once booting ends, the band fades out, the track brightens, and
 * after reveal the name text springs up. Glow paints a soft halo behind the mark. SystemAppearance
 * is told the screen is dark until the splash hides, then it follows the theme background.
 */
package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import xyz.garrira.javid.belvirio.ui.theme.SystemAppearance

private val SplashTop = Color(0xFF7C3AED)
private val SplashBottom = Color(0xFF5B21B6)

private val MARK_SIZE = 124.dp
/**
 * Minimum time the booting state lasts, whatever the mark does.
 */
private const val SPLASH_MIN_MS = 1_600L
/**
 * How long the name stays on screen after reveal before the splash starts to leave.
 */
private const val NAME_HOLD_MS = 1_800L

@Composable
fun LaunchSplash() {
    // These flags survive recreation. LaunchedEffect(Unit) then waits again, but setting booting
    // to false a second time changes nothing.
    var visible by rememberSaveable { mutableStateOf(true) }
    var booting by rememberSaveable { mutableStateOf(true) }
    var reveal by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(SPLASH_MIN_MS)
        booting = false
    }
    // Keyed on reveal, so the hold only starts once reveal turns true. Cancelling the composition
    // cancels the delay, and then visible is never cleared.
    LaunchedEffect(reveal) {
        if (!reveal) return@LaunchedEffect
        delay(NAME_HOLD_MS)
        visible = false
    }

    // Reports dark while the purple splash covers the screen. Once hidden, a background with
    // luminance over 0.5 counts as light, for example white at 1.0.
    val behindIsLight =
        (if (visible) false else MaterialTheme.colorScheme.background.luminance() > 0.5f)
    SystemAppearance(behindIsLight)

    // The splash is shown at once with no enter animation. It leaves over 420 ms, fading while
    // growing to 112%.
    AnimatedVisibility(
        visible = visible,
        enter = EnterTransition.None,
        exit =
            fadeOut(tween(420)) +
                scaleOut(
                    tween(420, easing = FastOutSlowInEasing),
                    targetScale = 1.12f,
                ),
    ) {
        val interaction = remember { MutableInteractionSource() }
        Box(
            // Swallows touches so nothing behind the splash reacts.
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(SplashTop, SplashBottom)))
                    .clickable(interactionSource = interaction, indication = null) {},
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(modifier = Modifier.size(MARK_SIZE), contentAlignment = Alignment.Center) {
                    Glow()
                    // The track sits at 30% opacity while booting and rises to full over 250 ms
                    // once booting ends.
                    val trackAlpha =
                        animateFloatAsState(
                            targetValue = if (booting) 0.3f else 1f,
                            animationSpec = tween(250),
                            label = "track",
                        )
                    // The trailing lambda is the only place reveal becomes true, so the name and
                    // the hide timer wait on WaitingNoobatyarMark invoking it.
                    WaitingNoobatyarMark(
                        booting,
                        Modifier.fillMaxSize(),
                        Color.White.copy(alpha = trackAlpha.value),
                    ) { reveal = true }
                    // The band is fully opaque while booting and fades to 0 over 200 ms
                    // afterwards.
                    val bandAlpha =
                        animateFloatAsState(
                            targetValue = if (booting) 1f else 0f,
                            animationSpec = tween(200),
                            label = "band",
                        )
                    // RingBand leaves the composition once the fade reaches exactly 0, which also
                    // ends its infinite rotation.
                    if (bandAlpha.value > 0f) RingBand(bandAlpha.value)
                }
                // A damping ratio of 0.7 lets the spring overshoot 1 briefly before it settles.
                val nameAlpha =
                    animateFloatAsState(
                        targetValue = if (reveal) 1f else 0f,
                        animationSpec = spring(dampingRatio = 0.7f, stiffness = 200f),
                        label = "name",
                    )
                Text(
                    text = "\u0646\u0648\u0628\u062a\u200c\u06cc\u0627\u0631",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    fontSize = 26.sp,
                    color = Color.White,
                    modifier =
                        Modifier.graphicsLayer {
                            // The clamp keeps the overshoot out of alpha. translationY uses the
                            // raw value, so 1.05 lifts the text about 0.9 dp above its resting
                            // place.
                            alpha = nameAlpha.value.coerceIn(0f, 1f)
                            // At 0 the text sits 18 dp lower; at 1 it is in place.
                            translationY = (1f - nameAlpha.value) * 18.dp.toPx()
                        },
                )
            }
        }
    }
}

@Composable
private fun Glow() {
    androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
        // In the 124 dp box, r is about 86.8 dp. The gradient is already transparent at 70% of
        // that, about 60.8 dp, inside the box's 62 dp half-width.
        val r = (minOf(size.width, size.height) * 0.7f)
        val c = Offset(size.width / 2f, size.height / 2f)
        drawCircle(
            brush =
                Brush.radialGradient(
                    0f to Color.White.copy(alpha = 0.18f),
                    0.7f to Color.Transparent,
                    center = c,
                    radius = r,
                ),
            radius = r,
            center = c,
        )
    }
}

@Composable
private fun RingBand(alpha: Float) {
    // The phase goes linearly from 0 to 360 degrees every 1150 ms and jumps back to 0 on each
    // restart.
    val turn = rememberInfiniteTransition(label = "band")
    val phase =
        turn.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1150, easing = LinearEasing), RepeatMode.Restart),
            label = "turn",
        )
    androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
        // Geometry is laid out on a 512-unit grid scaled to fit the canvas.
        val base = 512f
        // s converts grid units to pixels. At 124 dp, one unit is about 0.242 dp, so the 36-unit
        // stroke is about 8.7 dp and the 292-unit arc about 70.7 dp across.
        val s = minOf(size.width, size.height) / base
        val ox = (size.width - base * s) / 2f
        val oy = (size.height - base * s) / 2f
        // The grid point 256,256 is the centre of the square, so both the arc and the gradient
        // centre on it.
        val center = Offset(ox + 256f * s, oy + 256f * s)

        val bright = Color(0xFFEDE9FE)
        // Transparent from 0 to 250 degrees, then ramping to a white head near 355 degrees and
        // dropping to transparent at 360, which gives one bright band with a fading tail.
        val sweep =
            Brush.sweepGradient(
                0.0f to bright.copy(alpha = 0f),
                250f / 360f to bright.copy(alpha = 0f),
                335f / 360f to bright.copy(alpha = alpha * 0.85f),
                355f / 360f to Color.White.copy(alpha = alpha),
                1f to bright.copy(alpha = 0f),
                center = center,
            )
        // The canvas is rotated by phase, so the sweep gradient turns with it.
        withTransform({ rotate(phase.value, pivot = center) }) {
            // Subtracting phase from the start angle cancels the rotation for the arc itself. The
            // arc stays fixed from -50.5 to 230.5 degrees, leaving a 79-degree gap centred at the
            // top, while only the bright band moves along it.
            drawArc(
                brush = sweep,
                startAngle = -50.5f - phase.value,
                sweepAngle = 281f,
                useCenter = false,
                topLeft = Offset(ox + 110f * s, oy + 110f * s),
                size = Size(292f * s, 292f * s),
                style = Stroke(36f * s, cap = StrokeCap.Round),
            )
        }
    }
}
