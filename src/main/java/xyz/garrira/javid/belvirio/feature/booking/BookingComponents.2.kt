package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Lucide
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

private val DotSize = 24.dp

// One numbered step dot with its animated halo, ring and label.
@Composable
private fun StepDot(index: Int, label: String, done: Boolean, active: Boolean) {
    val reduced = LocalReducedMotion.current
    val primary = MaterialTheme.colorScheme.primary

    // Animated colour + a soft halo on the active dot so the current
    // step visibly pops.
    val dotBg by animateColorAsState(
        targetValue = if (done || active) primary else MaterialTheme.colorScheme.surface,
        label = "dotBg",
    )
    // Halo runs 0..1 and drives both scale and alpha. This spring is underdamped, so it overshoots
    // before settling. With reduced motion it snaps in zero time instead.
    val halo by animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = if (reduced) tween(durationMillis = 0) else spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "dotHalo",
    )
    val labelColor by animateColorAsState(
        targetValue = if (done || active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        label = "dotLabel",
    )

    Column(
        modifier = Modifier.semantics(mergeDescendants = false) {
            stepDotSemantics(index, label, done, active, this)
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Children draw in order, so the halo is declared first to sit behind the dot.
        Box(contentAlignment = Alignment.Center) {
            // Halo ring (only meaningful on the active step).
            Box(
                modifier = Modifier
                    .size(DotSize)
                    .graphicsLayer {
                        // At halo = 1 the 24dp halo draws at 24 × 1.45 = 34.8dp. Scaling in
                        // graphicsLayer leaves the layout size at DotSize, so neighbouring steps
                        // don't shift.
                        scaleX = 1f + halo * 0.45f
                        scaleY = 1f + halo * 0.45f
                        alpha = halo
                    }
                    .background(primary.copy(alpha = 0.16f), CircleShape),
            )
            Box(
                modifier = Modifier
                    .size(DotSize)
                    .background(dotBg, CircleShape)
                    .then(
                        if (done || active) Modifier
                        else Modifier.border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Keyed on done alone, so becoming active recolours the number without swapping
                // content.
                AnimatedContent(
                    targetState = done,
                    transitionSpec = {
                        (scaleIn(initialScale = 0.4f) + fadeIn()) togetherWith
                            (scaleOut(targetScale = 0.4f) + fadeOut())
                    },
                    label = "dotContent",
                ) { isDone ->
                    if (isDone) {
                        Icon(
                            Lucide.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else {
                        Text(
                            (index + 1).toPersianDigits(),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(Space.Xs))
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = labelColor,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
