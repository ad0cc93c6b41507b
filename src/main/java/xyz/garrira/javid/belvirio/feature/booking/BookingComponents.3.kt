package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.feature.discovery.Radius

// Full-width primary button that confirms clicks with haptic feedback and
// cross-fades its label out while it is busy.
@Composable
fun PrimaryAction(
    text: String,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptics = LocalHapticFeedback.current
    // Button and pressScale share this one source, so the scale follows the button's own presses.
    // It is remembered so it is not replaced on recomposition.
    val source = remember { MutableInteractionSource() }
    // Busy also disables the button, so clicks cannot repeat while work runs.
    val isEnabled = enabled && !busy
    Button(
        onClick = remember(haptics, onClick) { { haptics.performHapticFeedback(HapticFeedbackType.Confirm); onClick() } },
        modifier = modifier.fillMaxWidth().height(52.dp).pressScale(source, 0.97f),
        enabled = isEnabled,
        shape = Radius.md,
        interactionSource = source,
    ) {
        // Busy maps to a null target, so switching between spinner and label runs through the same
        // cross-fade: 160 ms in, 120 ms out.
        AnimatedContent(
            targetState = if (busy) null else text,
            transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(120)) },
            label = "actionLabel",
        ) { label ->
            if (label == null) {
                CircularProgressIndicator()
            } else {
                Text(label)
            }
        }
    }
}
