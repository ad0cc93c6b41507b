package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import kotlinx.coroutines.launch

// ─────────────────────────── انیمشن تیک تیک ───────────────────────────
// تیک کشیده‌شونده + حلقهٔ دایرهٔ گسترنده + هالهٔ پر شدن؛ برای تاییدآمیز بودن، فقط یکبار اجرا.
// در اصلیبیلیتی، حالت پایانی مستقیم نمایش داده می‌شود (بدون حرکت).
@Composable
fun AnimatedCheck(
    diameter: Dp = 96.dp,
    onSettled: () -> Unit = {},
) {
    val reduced = LocalReducedMotion.current
    // In reduced motion every progress starts at 1, so the first frame already shows the end
    // state. These are remembered without a key, so a later change of reduced does not restart
    // them.
    val fillP = remember { Animatable(if (reduced) 1f else 0f) }
    val ringP = remember { Animatable(if (reduced) 1f else 0f) }
    val strokeP = remember { Animatable(if (reduced) 1f else 0f) }

    LaunchedEffect(Unit) {
        if (reduced) {
            onSettled()
            return@LaunchedEffect
        }
        launch { fillP.animateTo(1f, tween(380, easing = FastOutSlowInEasing)) }
        launch { ringP.animateTo(1f, tween(700, easing = LinearEasing)) }
        // The tick starts 220 ms after the fill and ring, so it draws from 220 to 600 ms.
        // onSettled runs when the tick ends, while the 700 ms ring is still fading.
        kotlinx.coroutines.delay(220)
        strokeP.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
        onSettled()
    }
    val primary = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary

    // مسیرها یک‌بار ساخته و در هر رسم دوباره استفاده می‌شوند.
    val tickPath = androidx.compose.runtime.remember { Path() }
    val seg = androidx.compose.runtime.remember { Path() }
    val pathMeasure = androidx.compose.runtime.remember { PathMeasure() }

    // گسترهٔ بوم بزرگ‌تر است تا حلقهٔ گسترنده در لبه‌ها بریده نشود.
    val stageSize = 1.5f * diameter

    Canvas(modifier = Modifier
        .size(stageSize)
        .semantics { contentDescription = "نوبت ثبت شد" },
    ) {
        val r = diameter.toPx() / 2f
        val c = center

        // حلقهٔ گسترنده (هاله)
        if (!reduced && ringP.value < 1f) {
            // The ring grows from r to 1.45r. With the default 96 dp, that is 69.6 dp plus half
            // the 3 dp stroke, inside the 72 dp half-stage.
            val rr = r * (1f + ringP.value * 0.45f)
            // Alpha falls from 0.35 to 0, so the ring fades out as it grows.
            val alpha = (1f - ringP.value) * 0.35f
            drawCircle(primary.copy(alpha = alpha), radius = rr, center = c, style = Stroke(width = 3.dp.toPx()))
        }
        // دایرهٔ نرم پس‌زمینه
        drawCircle(primary.copy(alpha = 0.12f), radius = r * 1.18f * fillP.value, center = c)
        // دایرهٔ پر
        drawCircle(primary, radius = r * fillP.value, center = c)

        // تیک کشیده
        if (strokeP.value > 0f) {
            tickPath.reset()
            val cx = c.x; val cy = c.y
            // مختصات نسبی مرکز
            tickPath.moveTo(cx - r * 0.42f, cy + r * 0.02f)
            tickPath.lineTo(cx - r * 0.12f, cy + r * 0.32f)
            tickPath.lineTo(cx + r * 0.44f, cy - r * 0.28f)

            // The tick is left open so its length counts only its two drawn strokes.
            pathMeasure.setPath(tickPath, forceClosed = false)
            seg.reset()
            // Drawing only the first length × progress of the tick makes it look drawn by hand.
            pathMeasure.getSegment(0f, pathMeasure.length * strokeP.value, seg, true)
            drawPath(
                path = seg,
                color = onPrimary,
                style = Stroke(width = r * 0.14f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}
