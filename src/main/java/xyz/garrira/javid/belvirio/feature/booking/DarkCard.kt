package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/** A full-width tappable card painted with [brush] instead of a flat colour. */
@Composable
fun DarkCard(
    onClick: () -> Unit,
    shape: Shape,
    border: BorderStroke,
    brush: Brush,
    content: @Composable () -> Unit,
) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = shape, color = Color.Transparent, border = border) {
        Box(Modifier.background(brush)) { content() }
    }
}
