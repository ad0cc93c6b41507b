package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.core.ui.components.shimmer
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space

@Composable
internal fun SlotGridShimmer() {
    // The pulse collapses to a calm surface when reduced motion is on.
    val reduce = LocalReducedMotion.current
    // One modifier is reused by every placeholder, so the label and slots share the same look.
    val shimmer = if (reduce) {
        Modifier
            .clip(Radius.md)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
    } else {
        Modifier.shimmer(Radius.md)
    }
    Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
        Box(modifier = Modifier.width(72.dp).height(14.dp).then(shimmer))
        // Three rows of four give twelve slot placeholders under a 72dp label bar.
        repeat(3) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                repeat(4) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .then(shimmer),
                    )
                }
            }
        }
    }
}

/**
 * A selectable payment option.
 *
 * [details] (optional) is content rendered INSIDE the card. The card stays a
 * selectable target as a whole; the inner content is purely informational.
 *
 * The press scale wraps the Surface via [pressScale]; the semantic `onClick`
 * is unchanged (the scale is visual-only).
 */
@Composable
internal fun PaymentOptionCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    details: (@Composable () -> Unit)? = null,
) {
    val reduce = LocalReducedMotion.current
    // A deliberate selection tick, only when a not-yet-selected card is chosen.
    val haptics = LocalHapticFeedback.current
    // One source feeds both pressScale and the Surface's interactionSource, so the scale follows
    // the same presses the Surface handles.
    val pressSource = remember { MutableInteractionSource() }
    val border by animateColorAsState(
        targetValue = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outlineVariant
        },
        label = "payBorder",
    )
    // The selection also animates a 1dp → 1.5dp border-width thickening.
    val borderWidth by animateDpAsState(
        targetValue = if (selected) 1.5.dp else 1.dp,
        label = "payBorderWidth",
    )
    val container = if (selected) {
        // A 5% primary tint marks the selected card without hiding the text contrast of onSurface
        // content.
        MaterialTheme.colorScheme.primary.copy(alpha = 0.05f)
    } else {
        MaterialTheme.colorScheme.surface
    }
    // Tapping an already-selected card still calls onSelect, just without the tick, so callers
    // should treat a repeat selection as a no-op.
    Surface(
        onClick = {
            if (!selected) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
            onSelect()
        },
        modifier = modifier
            .fillMaxWidth()
            .pressScale(pressSource, pressedScale = 0.98f)
            .semantics(mergeDescendants = false) {
                // The `this.` prefix targets the semantics property; a bare `selected` would read
                // the Boolean parameter.
                this.selected = selected
            },
        shape = Radius.md,
        color = container,
        border = BorderStroke(borderWidth, border),
        interactionSource = pressSource,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // When details is null, the card shows only the title and subtitle, whatever the
            // selection state.
            if (details != null) {
                // With reduced motion on, details appear and vanish instantly instead of
                // expanding.
                if (reduce) {
                    if (selected) details()
                } else {
                    AnimatedVisibility(visible = selected) { details() }
                }
            }
        }
    }
}
