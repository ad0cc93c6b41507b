package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space

// A selectable service row with an animated border, tint and press scale.
@Composable
public fun ServiceRow(name: String, selected: Boolean, onToggle: Function0<Unit>, modifier: Modifier = Modifier) {
    val reducedMotion = LocalReducedMotion.current
    val hapticFeedback2 = LocalHapticFeedback.current
    // The same source is given to pressScale and to Surface, so the scale follows the Surface's
    // own presses. It is remembered so recomposition doesn't swap it mid-press.
    val interactionSource2 = remember {
        MutableInteractionSource()
    }
    // Read once so the selected border and the selected tint come from the same colour.
    val primary = MaterialTheme.colorScheme.primary
    val borderColor by animateColorAsState(
        if (selected) primary else MaterialTheme.colorScheme.outlineVariant,
        label = "serviceBorder"
    )
    val borderWidth by animateDpAsState(if (selected) 1.5.dp else 1.dp, label = "serviceBorderWidth")
    val tint by animateColorAsState(
        if (selected) primary.copy(alpha = 0.06f) else MaterialTheme.colorScheme.surface,
        label = "serviceTint"
    )
    Surface(onClick = {
        // The row is about to flip, so a selected row signals "off"
        hapticFeedback2.performHapticFeedback(if (selected) HapticFeedbackType.ToggleOff else HapticFeedbackType.ToggleOn)
        onToggle()
    }, modifier = modifier
        .fillMaxWidth()
        .pressScale(interactionSource2, 0.98f)
        .semantics {
        // Reports the toggle state to accessibility services, which the click handler alone does
        // not expose.
        this.selected = selected
    }, shape = Radius.md, color = tint, border = BorderStroke(borderWidth, borderColor), interactionSource = interactionSource2) {
        Row(modifier = Modifier.padding(horizontal = Space.lg, vertical = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The name takes all leftover width, which keeps the check circle pinned to the
            // trailing edge.
            Text(text = name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            CheckCircle(selected, reducedMotion)
        }
    }
}
