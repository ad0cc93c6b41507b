package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.feature.discovery.Space

/** Horizontal step indicator: dotted track that fills to the current step, with labels. */
@Composable
fun StepIndicator(phases: List<BookingPhase>, current: Int, modifier: Modifier = Modifier) {
    val reducedMotion = LocalReducedMotion.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Space.page, vertical = Space.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        phases.forEachIndexed { index, phase ->
            val reached = index < current
            val isCurrent = index == current
            StepDot(index = index, label = phase.label, reached = reached, active = isCurrent)
            // Tracks sit only between dots, so n phases give n - 1 tracks.
            if (index < phases.lastIndex) {
                // The track fill animates between steps; it jumps instantly under reduced motion.
                val fill by animateFloatAsState(
                    targetValue = if (index < current) 1f else 0f,
                    animationSpec = if (reducedMotion) tween(0) else tween(420, easing = FastOutSlowInEasing),
                    label = "stepTrack",
                )
                // weight(1f) splits the width left by the dots equally among the tracks.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = Space.xs, top = DotSize / 2 - 1.dp, end = Space.xs)
                        .height(2.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.outlineVariant),
                ) {
                    // The primary overlay covers the animated fraction, from 0 to 1, of the grey
                    // track.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(fill)
                            .background(MaterialTheme.colorScheme.primary),
                    )
                }
            }
        }
    }
}

private const val SLOT_COLUMNS = 4

private val DotSize = 24.dp
