package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/**
 * The Noobatyar mark drawn on a 512-unit grid: a broken ring with a gap at the
 * top and a check drawn inside it, plus a dot that normally rests in the gap.
 *
 * [tint] colours the ring/check, [accent] the dot. Both default to the light
 * pair (white / #F59E0B).
 */
@Composable
fun NoobatyarMark(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    accent: Color = Color(0xFFF59E0B),
) {
    Canvas(modifier) { drawMark(tint, accent, MarkPose.final) }
}

/**
 * The same mark, but **assembling itself** over [TOTAL_MS] on first composition,
 * driven by a linear clock fed to [poseAt].
 */
@Composable
fun AnimatedNoobatyarMark(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    accent: Color = Color(0xFFF59E0B),
) {
    val clock = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The clock is in milliseconds, so its value feeds poseAt directly.
        clock.animateTo(TOTAL_MS.toFloat(), tween(TOTAL_MS, easing = LinearEasing))
    }
    Canvas(modifier) { drawMark(tint, accent, poseAt(clock.value)) }
}

/**
 * The mark as a waiting indicator.
 *
 *  - While [waiting] holds, the ring pops in (unless [dotAlreadyShown]) and the
 *    dot swings back and forth in the gap.
 *  - Once [waiting] turns false, the swing stops and the end of the [poseAt]
 *    sequence plays (lift, strike, check), then [onFinished] fires so the caller
 *    can reveal the content beneath.
 */
@Composable
fun WaitingNoobatyarMark(
    waiting: Boolean,
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    accent: Color = Color(0xFFF59E0B),
    /** True when the dot is already sitting in the gap, so there is nothing to reveal. */
    dotAlreadyShown: Boolean = false,
    onFinished: () -> Unit = {},
) {
    val pop = remember { Animatable(if (dotAlreadyShown) 1f else 0f) }         // 0 = unborn … 1 = settled
    // Phase 0.25 is the crest of tickAngle, a full +11° swing.
    val swing = remember { Animatable(if (dotAlreadyShown) 0.25f else 0f) }    // 0..1 of one period
    val finish = remember { Animatable(0f) }                                   // ms into the finishing beat
    var finishing by remember { mutableStateOf(false) }
    var angleAtFinish by remember { mutableStateOf(0f) }
    val currentOnFinished by rememberUpdatedState(onFinished)

    LaunchedEffect(waiting) {
        if (!waiting) {
            // Remember where the swing stopped so the dot can ease back from there.
            angleAtFinish = tickAngle(swing.value)
            finishing = true
            // 1070 ms is TOTAL_MS − 2050, the remaining length of the poseAt sequence from the end
            // of the swing.
            finish.animateTo(1070f, tween(1070, easing = LinearEasing))
            // Read through rememberUpdatedState so the latest callback fires. If waiting turns
            // true again first, the effect is cancelled inside animateTo and this is never
            // reached.
            currentOnFinished()
            return@LaunchedEffect
        }
        // Reset before swinging again, so a later finish starts from 0 and the canvas returns to
        // the swing pose.
        finishing = false
        finish.snapTo(0f)
        // Skipped when already settled, so the ring pops only once per composition.
        if (pop.value < 1f) pop.animateTo(1f, tween(300, easing = LinearEasing))
        // Repeat swing periods until [waiting] changes and this effect is cancelled.
        while (true) {
            // Resumes the period from the phase where a cancelled run stopped. For example, phase
            // 0.4 leaves 600 ms. At least 1 ms, so a phase already at 1 still gets a positive
            // duration.
            val remainingMs = ((1f - swing.value) * TICK_PERIOD_MS).toInt().coerceAtLeast(1)
            swing.animateTo(1f, tween(remainingMs, easing = LinearEasing))
            swing.snapTo(0f)
        }
    }

    Canvas(modifier) {
        val pose = if (finishing) {
            // Run from the end of the swing through the lift, strike and check.
            val base = poseAt(finish.value + 2050f)
            // Ease the dot's angle back to upright over the first 140 ms.
            val pull = (finish.value / 140f).coerceIn(0f, 1f)
            // poseAt gives angle 0 after swingEnd, so the frozen swing angle is faded linearly to
            // 0 instead of jumping there.
            base.copy(dotAngle = angleAtFinish * (1f - pull))
        } else {
            MarkPose(
                ringScale = if (pop.value < 1f) easeOutBack(pop.value) else 1f,
                dotAngle = tickAngle(swing.value),
                dotLift = 0f,
                dotScale = 1f,
                dotSquash = 1f,
                checkProgress = 0f,
            )
        }
        drawMark(tint, accent, pose)
    }
}

/**
 * Pull-to-refresh progress drawn as the mark: the ring grows over the first 60%
 * of the pull, and the dot swings out to its full angle over the rest.
 */
@Composable
fun PullingNoobatyarMark(
    progress: Float,
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    accent: Color = Color(0xFFF59E0B),
) {
    val p = progress.coerceIn(0f, 1f)
    // For example, p = 0.3 gives ring 0.5 and angle 0. p = 0.8 gives ring 1 and angle 5.5°.
    val angle = ((p - 0.6f) / 0.4f).coerceIn(0f, 1f) * SWING_DEG
    val pose = MarkPose(
        ringScale = (p / 0.6f).coerceIn(0f, 1f), // the ring grows as you drag
        dotAngle = angle,
        dotLift = 0f,
        dotScale = 1f,
        dotSquash = 1f,
        checkProgress = 0f,
    )
    Canvas(modifier) { drawMark(tint, accent, pose) }
}

/**
 * The state of every animated part of the mark at a single moment.
 */
private data class MarkPose(
    /** Ring scale, 0 = unborn … 1 = settled (uses an overshoot curve). */
    val ringScale: Float,
    /** Dot rotation in degrees around the ring, 0 = straight up, + = right, − = left. */
    val dotAngle: Float,
    /** Extra upward travel in grid units; 0 = resting in the gap. */
    val dotLift: Float,
    /** Dot size factor; 1 = full dot, dips briefly after the strike. */
    val dotScale: Float,
    /** Dot squash; 1 = round ball. */
    val dotSquash: Float,
    /** 0..1, drawn along the check path. */
    val checkProgress: Float,
) {
    companion object {
        /** The settled, final pose — what every consumer draws at rest. */
        val final = MarkPose(1f, 0f, 0f, 1f, 1f, 1f)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// The timeline of the assembly animation, in milliseconds.
// ─────────────────────────────────────────────────────────────────────────────
/** The full assembly, in milliseconds: ring → swing → lift → strike → check. */
private const val TOTAL_MS = 3120
private const val RING_ALONE = 250
private const val DOT_IN = 300
private const val SWING_DEG = 11f
private const val SWINGS = 3
private const val SWING = 1500
private const val RISE = 420
private const val LIFT_UNITS = 78f
private const val STRIKE = 130
private const val CHECK = 520
private const val STRIKE_START_MS = (RING_ALONE + DOT_IN + SWING + RISE).toFloat()

/** One swing period of the waiting mark, in ms. */
private const val TICK_PERIOD_MS = 1000

/**
 * The reveal, as a single function of the linear clock `t` (0..[TOTAL_MS]).
 */
private fun poseAt(t: Float): MarkPose {
    val ringEnd = RING_ALONE + DOT_IN
    val swingEnd = ringEnd + SWING
    val riseEnd = swingEnd + RISE
    val strikeEnd = riseEnd + STRIKE
    // The check starts when the dot lands at strikeEnd (250+300+1500+420+130 = 2600 ms) and
    // completes at 2600+520 = 3120 = TOTAL_MS, so the clock ends exactly at the final pose.
    val landedAt = strikeEnd.toFloat()

    val ringScale = when {
        t < RING_ALONE -> 0f
        t < ringEnd -> easeOutBack((t - RING_ALONE) / DOT_IN)
        else -> 1f
    }

    val dotAngle = if (t in ringEnd.toFloat()..swingEnd.toFloat()) {
        val x = (t - ringEnd) / SWING
        // A fractional power of the sine keeps the dot longer near the ends of
        // each swing and moves it quickly through the centre.
        val s = sin(x * SWINGS * 2f * PI.toFloat())
        val shaped = sign(s) * abs(s).pow(0.45f)
        // The last pass shrinks to zero so the dot comes to rest upright.
        val decay = if (x > 1f - 1f / SWINGS) (1f - x) * 3f else 1f
        SWING_DEG * shaped * decay
    } else 0f

    val dotLift = when {
        t < swingEnd -> 0f
        t < riseEnd -> {
            val x = (t - swingEnd) / RISE
            // Negative lift moves the dot down. The dip is deepest (−10 units) at x = 0.1, then
            // the dot eases up to 78 units by riseEnd.
            if (x < 0.2f) -10f * sin(x / 0.2f * PI.toFloat()) // a quick windup dip
            else LIFT_UNITS * easeOutCubic((x - 0.2f) / 0.8f)
        }
        // Ease-in accelerates the fall back to the gap, so the dot lands at full speed at
        // strikeEnd.
        t < strikeEnd -> LIFT_UNITS * (1f - easeInCubic((t - riseEnd) / STRIKE))
        else -> 0f
    }

    val sinceStrike = t - landedAt
    // After the strike the dot bounces in size and squash while the check is drawn.
    val dotScale = if (sinceStrike in 0f..220f) 1f - decayingBounce(sinceStrike / 220f) * 0.28f else 1f
    val dotSquash = if (sinceStrike in 0f..320f) 1f + 0.06f * decayingBounce(sinceStrike / 320f) else 1f

    val checkProgress = when {
        sinceStrike <= 0f -> 0f
        sinceStrike < CHECK -> easeOutCubic(sinceStrike / CHECK)
        else -> 1f
    }

    return MarkPose(ringScale, dotAngle, dotLift, dotScale, dotSquash, checkProgress)
}

/** The dot's angle at swing-phase [x] (0..1 of one period) — shared so the
 *  handoff out of the live swing lands on exactly the same value. */
private fun tickAngle(x: Float): Float {
    // This is the same shaping as poseAt's swing, with one swing per period and no decay. Phases 0
    // and 0.5 give 0°.
    val s = sin(x * 2f * PI.toFloat())
    return SWING_DEG * (sign(s) * abs(s).pow(0.45f))
}

// Easing helpers.
private fun easeOutCubic(x: Float): Float = 1f - (1f - x).pow(3)
private fun easeInCubic(x: Float): Float = x * x * x
private fun easeOutBack(x: Float): Float {
    val c1 = 1.70158f
    val c3 = c1 + 1f
    // easeOutBack is 0 at x = 0 and 1 at x = 1, overshooting above 1 in between.
    return 1f + c3 * (x - 1f).pow(3) + c1 * (x - 1f).pow(2)
}
private fun decayingBounce(x: Float): Float =
    (1f - x) * cos(x * 2.5f * PI.toFloat())

// ─────────────────────────────────────────────────────────────────────────────
// Drawing on a 512-unit grid, centred and scaled to fit the canvas.
// ─────────────────────────────────────────────────────────────────────────────
private fun DrawScope.drawMark(tint: Color, accent: Color, pose: MarkPose) {
    // u fits the grid to the shorter side, and left/top centre it. For example, a 200×100 canvas
    // gives u = 100/512 and left = 50.
    val u = minOf(size.width, size.height) / 512f
    val left = (size.width - 512f * u) / 2f
    val top = (size.height - 512f * u) / 2f
    fun px(x: Float) = left + x * u
    fun py(y: Float) = top + y * u
    val stroke = 36f * u

    // ---- Ring: centre (256,256), radius 146, stroke 36 @512. Sweep 281° from
    //      −50.5°, leaving a 79° gap centred on the top.
    val cx = px(256f)
    val cy = py(256f)
    // The scale covers the ring and check only. The dot is drawn outside it, so ringScale never
    // shrinks the dot.
    withTransform({ scale(pose.ringScale, pose.ringScale, pivot = Offset(cx, cy)) }) {
        // Compose measures angles clockwise from 3 o'clock. The arc runs from −50.5° to 230.5°, so
        // the gap spans −129.5°..−50.5°, centred on −90° (top). The box 110..402 is radius 146
        // around 256.
        drawArc(
            color = tint,
            startAngle = -50.5f,
            sweepAngle = 360f - 79f,
            useCenter = false,
            topLeft = Offset(px(110f), py(110f)),
            size = Size(292f * u, 292f * u),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )

        // ---- Check: drawn only up to checkProgress along its path.
        if (pose.checkProgress > 0f) {
            val checkPath = Path().apply {
                moveTo(px(191f), py(276f))
                lineTo(px(234f), py(323f))
                lineTo(px(327f), py(221f))
            }
            // A complete check is drawn directly, without measuring the path.
            val path = if (pose.checkProgress >= 1f) {
                checkPath
            } else {
                val measure = PathMeasure().apply { setPath(checkPath, false) }
                val partial = Path()
                measure.getSegment(0f, measure.length * pose.checkProgress, partial, true)
                partial
            }
            drawPath(
                path = path,
                color = tint,
                style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }

    // ---- The dot: 134 grid units from the ring's centre at dotAngle from
    //      straight up, raised by dotLift; radius 28 scaled by dotScale.
    if (pose.dotScale > 0f) {
        val theta = (pose.dotAngle * PI.toFloat() / 180f).toDouble()
        val ux = 256f + 134f * sin(theta).toFloat()
        // The y axis grows downward, so cos is subtracted and lift is subtracted to move up.
        val uy = 256f - 134f * cos(theta).toFloat() - pose.dotLift
        val r = 28f * u * pose.dotScale
        val dotCx = px(ux)
        val dotCy = py(uy)
        // Non-uniform scale squashes the dot about its bottom edge.
        withTransform({
            // Width is 2 − squash, so a 1.06 stretch narrows the dot to 0.94. Pivoting on the
            // bottom edge keeps the dot sitting on the same point.
            scale(2f - pose.dotSquash, pose.dotSquash, pivot = Offset(dotCx, dotCy + r))
        }) {
            drawCircle(color = accent, radius = r, center = Offset(dotCx, dotCy))
        }
    }
}
