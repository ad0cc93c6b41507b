package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space

// A selectable day cell; closed days are struck through and dimmed unless selected.
@Composable
private fun DayCard(day: BookingDay, index: Int, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val motion = LocalReducedMotion.current
    val haptic = LocalHapticFeedback.current
    // Remembered so the same source survives recomposition; the Surface and pressScale share it,
    // so both react to the same press.
    val interaction = remember { MutableInteractionSource() }
    val colors = MaterialTheme.colorScheme
    // Only the background and the scale use the motion-aware spring; the text colors use the
    // default animation spec.
    val bg by animateColorAsState(if (selected) colors.primary else colors.surface, selectSpring<Color>(motion), label = "dayBg")
    val fg by animateColorAsState(if (selected) colors.onPrimary else colors.onSurface, label = "dayFg")
    val sub by animateColorAsState(if (selected) colors.onPrimary.copy(alpha = 0.8f) else colors.onSurfaceVariant, label = "daySub")
    // Unselected cells draw at 94% of 64×84 dp, about 60×79 dp, so the selected one stands out
    // larger without changing layout size.
    val lift by animateFloatAsState(if (selected) 1f else 0.94f, selectSpring<Float>(motion), label = "dayScale")
    Surface(
        onClick = {
            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
            onClick()
        },
        modifier = modifier
            .width(64.dp)
            .height(84.dp)
            .graphicsLayer {
                scaleX = lift
                scaleY = lift
                // Dimming is dropped once a closed day is selected, so the chosen cell stays fully
                // opaque.
                alpha = if (day.closed && !selected) 0.55f else 1f
            }
            .pressScale(interaction, 0.92f)
            .semantics { this.selected = selected },
        shape = Radius.md,
        color = bg,
        border = if (selected) null else BorderStroke(1.dp, colors.outlineVariant),
        interactionSource = interaction,
    ) {
        // SpaceBetween pins the weekday to the top and the last label to the bottom of the fixed
        // 84 dp height.
        Column(
            modifier = Modifier.padding(vertical = Space.sm),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(weekdayLabel(day, index), style = MaterialTheme.typography.labelSmall, color = sub, maxLines = 1)
            Text(
                jalaliDayOfMonth(day),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = fg,
                textDecoration = if (day.closed) TextDecoration.LineThrough else null,
            )
            // On closed days this label replaces the month name, and the number above is struck
            // through whether or not it is selected.
            Text(
                if (day.closed) "تعطیل" else jalaliMonthName(day),
                style = MaterialTheme.typography.labelSmall,
                color = sub,
                maxLines = 1,
            )
        }
    }
}
