package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp

// Radio dot composable: draws a selection ring and an animated inner dot.
@Composable
private fun RadioDot(selected: Boolean, reduced: Boolean) {
    val ringColor by animateColorAsState(
        targetValue = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outline
        },
        label = "radioRing",
    )
    // Scale goes from 1 when selected to 0 when not, so the unselected dot draws nothing while
    // keeping its layout size.
    val innerScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = selectSpring(reduced),
        label = "radioInner",
    )
    // The 2dp border sits inside the 22dp box, so the centered 10dp dot leaves a 4dp gap: (22 -
    // 2*2 - 10) / 2 = 4.
    Box(
        modifier = Modifier
            .size(22.dp)
            .border(2.dp, ringColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Scale must come before background; otherwise the fill is drawn unscaled and stays
        // visible.
        Box(
            modifier = Modifier
                .size(10.dp)
                .scale(innerScale)
                .background(MaterialTheme.colorScheme.primary, CircleShape),
        )
    }
}
