/*
 * Draws circular profile avatars: ProfileAvatar fills a clipped disc with a network image or, when
 * url is null, a centred person glyph on a theme-dependent background. RingedAvatar and
 * ProfileTabIcon each wrap ProfileAvatar in a Box whose drawBehind strokes an arc from the top,
 * with the arc length driven by an Animatable running from 0 to 1. Both read LocalReducedMotion to
 * avoid the sweep animation, and the tab icon also fades its ring out when deselected.
 */
package xyz.garrira.javid.belvirio.feature.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserRound
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion
import xyz.garrira.javid.belvirio.ui.theme.AccentSoft
import xyz.garrira.javid.belvirio.ui.theme.AccentSoftDark
import xyz.garrira.javid.belvirio.ui.theme.LocalIsDarkTheme

/** Themed avatar — network image when provided, a person glyph on a palette disc otherwise. */
@Composable
fun ProfileAvatar(url: String?, size: Dp, modifier: Modifier = Modifier) {
    // The disc colour follows the dark-theme flag, so it switches whenever LocalIsDarkTheme
    // changes.
    val bg = if (LocalIsDarkTheme.current) AccentSoftDark else AccentSoft
    // The size is applied before the clip and background, so both the disc and any image are
    // trimmed to a size-by-size circle.
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            // Crop scales the image to cover the whole square, and the parent's circle clip trims
            // it round, so non-square photos fill the disc.
            AsyncImage(
                model = url,
                contentDescription = "عکس پروفایل",
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The glyph is half the avatar size, so it is 11dp inside the 22dp tab avatar. A null
            // description marks it as decorative.
            Icon(
                imageVector = Lucide.UserRound,
                contentDescription = null,
                modifier = Modifier.size(size * 0.5f),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/** Gradient conic ring with a "filling" sweep around the avatar. */
@Composable
fun RingedAvatar(url: String?, size: Dp, modifier: Modifier = Modifier) {
    val reducedMotion = LocalReducedMotion.current
    // remember fixes the start value from the first composition's reduced-motion flag. With
    // reduced motion the ring starts full, and the animateTo below has nothing left to do.
    val sweep = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // Keyed on Unit, the sweep plays once on entering composition and does not replay when url
    // changes.
    LaunchedEffect(Unit) { sweep.animateTo(1f, tween(durationMillis = 900, easing = FastOutSlowInEasing)) }
    val ringColors = RingColors
    val ringWidth = 3.dp
    Box(
        modifier = modifier
            .size(size)
            .drawBehind {
                // The bounds are inset by half the stroke so the whole stroke stays inside the
                // box. For example, a 60dp box draws a 57dp arc that starts 1.5dp in.
                val stroke = ringWidth.toPx()
                val brush = Brush.sweepGradient(ringColors, center)
                // A start angle of -90 puts the start at twelve o'clock, and a sweep value of 0.5
                // gives a 180-degree half ring. Reading sweep.value inside the draw lambda redraws
                // each frame without recomposing.
                val sweepAngle = sweep.value * 360f
                drawArc(
                    brush = brush,
                    startAngle = -90f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = androidx.compose.ui.geometry.Size(
                        this.size.width - stroke,
                        this.size.height - stroke,
                    ),
                    style = androidx.compose.ui.graphics.drawscope.Stroke(
                        width = stroke,
                        cap = StrokeCap.Round,
                    ),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The avatar shrinks by both ring widths plus 6dp, so a 60dp RingedAvatar holds a 48dp
        // avatar, leaving a gap inside the ring.
        ProfileAvatar(
            url = url,
            size = size - ringWidth * 2 - 6.dp,
            modifier = Modifier.border(2.dp, MaterialTheme.colorScheme.surface, CircleShape),
        )
    }
}

/** Tab icon that paints a ring sweep around the avatar on activation. */
@Composable
fun ProfileTabIcon(url: String, selected: Boolean, modifier: Modifier = Modifier) {
    val reducedMotion = LocalReducedMotion.current
    // Both values start in their final state, so an icon that is already selected on first show
    // draws a full ring with no animation.
    val sweep = remember { Animatable(if (selected) 1f else 0f) }
    val alpha = remember { Animatable(if (selected) 1f else 0f) }
    LaunchedEffect(selected) {
        if (selected) {
            // Alpha snaps to opaque before the sweep restarts from zero, so a reselected icon
            // shows the ring growing rather than fading in.
            alpha.snapTo(1f)
            if (reducedMotion) {
                sweep.snapTo(1f)
            } else {
                sweep.snapTo(0f)
                sweep.animateTo(1f, tween(320, easing = FastOutSlowInEasing))
            }
        } else {
            // Sweep keeps its last value here, so the full ring fades out over 160ms instead of
            // unwinding.
            alpha.animateTo(0f, tween(160))
        }
    }
    // The colour is read during composition because the drawBehind lambda cannot read
    // MaterialTheme.
    val primary = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier
            .size(28.dp)
            .drawBehind {
                val stroke = 2.dp.toPx()
                val sweepAngle = sweep.value * 360f
                drawArc(
                    color = primary,
                    startAngle = -90f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = androidx.compose.ui.geometry.Size(
                        this.size.width - stroke,
                        this.size.height - stroke,
                    ),
                    alpha = alpha.value,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(
                        width = stroke,
                        cap = StrokeCap.Round,
                    ),
                )
            }
            .padding(3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 28dp box minus 3dp of padding on each side leaves exactly 22dp for the avatar.
        ProfileAvatar(url = url, size = 22.dp)
    }
}

/**
 * Repeating the first colour at the end lets the sweep gradient blend seamlessly where it wraps
 * around.
 */
private val RingColors = listOf(
    Color(0xFFA78BFA),
    Color(0xFF7C3AED),
    Color(0xFFFBBF24),
    Color(0xFFA78BFA),
)
