/*
 * Draws a follow toggle whose look comes only from the caller's following and busy flags; a tap
 * just calls onToggle, so the pill changes when the caller passes a new following value. Three
 * motion tracks hang off that flag: a 240 ms fill fade from gradient to outline, a looping shine
 * sweep over the gradient, and a one-shot squeeze with a halo ring on each flip. The Animatables
 * are remembered and read inside drawBehind and graphicsLayer lambdas, so their frames redraw
 * without recomposing the label, while AnimatedContent swaps icon and text. Reduced motion stops
 * the shine, squeeze and halo but keeps the fades.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserCheck
import com.composables.icons.lucide.UserPlus

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion
import xyz.garrira.javid.belvirio.feature.booking.pressScale
import xyz.garrira.javid.belvirio.feature.discovery.Space

/** A "follow this business" pill: a gradient-filled pill ("Follow") when not
 *  following, an outlined pill with a check when following ("Following").
 *  Tapping calls [onToggle]; [busy] dims and disables the control. [onImage]
 *  switches the outlined state's text, outline and halo to white for a pill
 *  sitting on the business cover photo. */
// Horizontal gradient behind the not-following call to action.
private val FollowGradient = Brush.horizontalGradient(listOf(Color(0xFF7C3AED), Color(0xFFC026D3)))

@Composable
fun FollowButton(
    following: Boolean,
    busy: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    onImage: Boolean = false,
) {
    val reduced = LocalReducedMotion.current
    val press = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(12.dp)
    // The gradient fills the pill while not following and fades out once
    // following, leaving the outlined pill.
    val fill by animateFloatAsState(if (following) 0f else 1f, tween(240), label = "followFill")
    // fill runs from 1 (full gradient) to 0 (outlined); it is the gradient and shine alpha and,
    // inverted, the border alpha, so at fill 0.5 both are at half strength.
    val outlinedFg = if (onImage) Color.White else MaterialTheme.colorScheme.onSurface
    // White reads on the gradient; once following, the text fades to outlinedFg over the same 240
    // ms as the fill, so colour and background cross together.
    val labelFg by animateColorAsState(if (following) outlinedFg else Color.White, tween(240), label = "followFg")
    val border = if (onImage) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.outline
    val haloColor = if (onImage) Color.White else MaterialTheme.colorScheme.primary

    // Directional shine: while not following, a left→right sweep after a short
    // delay, then repeated periodically.
    val shine = remember { Animatable(-1f) }
    // Keyed on following and reduced, so either change cancels the running loop and starts over;
    // snapping to -1 first parks the band where drawBehind skips it.
    LaunchedEffect(following, reduced) {
        shine.snapTo(-1f)
        if (!following && !reduced) {
            kotlinx.coroutines.delay(700)
            // Runs until the effect is cancelled by a key change or by leaving composition.
            while (true) {
                shine.animateTo(2f, tween(1000, easing = FastOutSlowInEasing))
                // Holding -1 through the 2800 ms pause keeps the band hidden between sweeps.
                shine.snapTo(-1f)
                kotlinx.coroutines.delay(2800)
            }
        }
    }
    // Spring squeeze on the state flip, plus an expanding halo ring on follow.
    val pop = remember { Animatable(1f) }
    val halo = remember { Animatable(1f) }
    // Starts equal to following, so the first composition takes the reset branch and does not pop.
    var wasFollowing by remember { mutableStateOf(following) }
    LaunchedEffect(following) {
        if (following != wasFollowing && !reduced) {
            // Squeeze to 0.88 and spring back to 1; damping 0.4 on follow overshoots more than 0.6
            // on unfollow.
            pop.snapTo(0.88f)
            coroutineScope {
                if (following) launch { halo.snapTo(0f); halo.animateTo(1f, tween(560, easing = LinearOutSlowInEasing)) }
                pop.animateTo(1f, spring(if (following) 0.4f else 0.6f, Spring.StiffnessMedium))
            }
        } else {
            // A flip back that cancelled the run above lands here, so the squeeze and halo are
            // put back to rest instead of staying frozen part way.
            pop.snapTo(1f)
            halo.snapTo(1f)
        }
        // Reached only when the run finishes; if a second flip cancels it, wasFollowing keeps the
        // old value, so the flip back matches it and goes to the reset branch.
        wasFollowing = following
    }
    Box(
        modifier
            .drawBehind {
                // halo at 1 is rest and draws nothing. Going 0→1 the ring grows out by up to 14 dp
                // while its stroke thins from 2 dp + 0.5 px to 0.5 px and alpha falls from 0.55 to
                // 0; at 0.5 it is 7 dp out, 1 dp + 0.5 px thick, alpha 0.275. It sits before clip
                // and the pop graphicsLayer, so it is neither clipped nor squeezed.
                if (halo.value < 1f) {
                    val grow = 14.dp.toPx() * halo.value
                    drawRoundRect(
                        color = haloColor,
                        topLeft = androidx.compose.ui.geometry.Offset(-grow, -grow),
                        size = androidx.compose.ui.geometry.Size(size.width + grow * 2, size.height + grow * 2),
                        cornerRadius = androidx.compose.ui.geometry.CornerRadius(12.dp.toPx() + grow),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(2.dp.toPx() * (1f - halo.value) + 0.5f),
                        alpha = (1f - halo.value) * 0.55f,
                    )
                }
            }
            .pressScale(press, 0.94f)
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
            .height(40.dp)
            .clip(shape)
            .drawBehind {
                // Both the gradient and the shine are skipped once fully following, since fill is
                // then 0.
                if (fill > 0f) {
                    drawRect(FollowGradient, alpha = fill)
                    if (shine.value > -1f && shine.value < 2f) {
                        // shine is a fraction of width and the band spans ±height around x, so
                        // -1…2 carries it from fully left to fully right; on a 120 px wide, 40 px
                        // tall pill x goes -120→240.
                        val x = size.width * shine.value
                        drawRect(
                            brush = androidx.compose.ui.graphics.Brush.linearGradient(
                                colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.38f), Color.Transparent),
                                start = androidx.compose.ui.geometry.Offset(x - size.height, 0f),
                                end = androidx.compose.ui.geometry.Offset(x + size.height, size.height),
                            ),
                            alpha = fill,
                        )
                    }
                }
            }
            .border(1.dp, border.copy(alpha = border.alpha * (1f - fill)), shape)
            .clickable(
                interactionSource = press,
                indication = null,
                enabled = !busy,
                role = Role.Button,
                onClick = onToggle,
            )
            .animateContentSize(spring(stiffness = Spring.StiffnessMediumLow))
            .padding(horizontal = Space.lg)
            .graphicsLayer { alpha = if (busy) 0.7f else 1f },
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on following; SizeTransform(clip = false) lets the bouncy scaleIn spill past the
        // bounds, and animateContentSize on the Box resizes the pill between the two label widths.
        AnimatedContent(
            targetState = following,
            transitionSpec = {
                (scaleIn(spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium), initialScale = 0.5f) + fadeIn(tween(160)))
                    .togetherWith(scaleOut(tween(120), targetScale = 0.5f) + fadeOut(tween(100)))
                    .using(SizeTransform(clip = false))
            },
            label = "followLabel",
        ) { isFollowing ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tint follows labelFg, which animates apart from the content swap; no content
                // description is given since the text carries the meaning.
                Icon(if (isFollowing) Lucide.UserCheck else Lucide.UserPlus, null, Modifier.size(16.dp), tint = labelFg)
                Spacer(Modifier.width(6.dp))
                // The text uses isFollowing, the AnimatedContent state, not the outer flag, so
                // outgoing content keeps its old label while it exits.
                Text(
                    text = if (isFollowing) "دنبال می‌کنید" else "دنبال کردن",
                    color = labelFg,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
