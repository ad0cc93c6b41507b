package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model.TimeSlotDto
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

// Draws a single time slot with its colours, press and selection feedback.
@Composable
private fun SlotCell(
    dto: TimeSlotDto,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current
    val haptic = LocalHapticFeedback.current
    // The same source goes to Surface and pressScale, so the scale reacts to the very presses
    // Surface handles.
    val interaction = remember { MutableInteractionSource() }
    val cs = MaterialTheme.colorScheme
    // Selection takes precedence over availability when picking colours.
    val bg by animateColorAsState(
        when {
            selected -> cs.primary
            dto.available -> cs.surface
            else -> cs.surfaceContainerHigh
        },
        label = "slotBg",
    )
    val fg by animateColorAsState(
        when {
            selected -> cs.onPrimary
            dto.available -> cs.onSurface
            else -> cs.onSurfaceVariant.copy(alpha = 0.6f)
        },
        label = "slotFg",
    )
    // A selected slot "pops" with a bouncy spring; reduced-motion: no pop.
    val pop = remember { Animatable(1f) }
    // Keyed only on selected: deselecting starts no animation, and a change in reducedMotion alone
    // does not rerun this.
    LaunchedEffect(selected) {
        if (selected && !reducedMotion) {
            // Start shrunk to 0.88 and spring back to 1; a damping ratio of 0.5 overshoots past 1
            // before settling, which gives the pop.
            pop.snapTo(0.88f)
            pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
        }
    }
    Surface(
        onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
            onClick()
        },
        modifier = modifier
            .height(44.dp) // at least 44dp touch target
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
            .pressScale(interaction, pressedScale = 0.92f)
            .semantics(mergeDescendants = false) {
                // Exposes selection state to accessibility services.
                this.selected = selected
                // Only full slots override their description, so screen readers hear the time plus
                // a taken marker instead of just the struck-through text.
                if (!dto.available) contentDescription = "${toPersianDigits(dto.time)}، پر شده"
            },
        enabled = dto.available,
        shape = Radius.md,
        color = bg,
        border = if (!selected && dto.available) BorderStroke(1.dp, cs.outlineVariant) else null,
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                toPersianDigits(dto.time),
                color = fg,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                textDecoration = if (dto.available) null else TextDecoration.LineThrough,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
