package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space

/**
 * Shows a small label above a bold value. The caller's modifier is applied first, so its size or
 * weight takes effect before clipping and padding.
 */
@Composable
fun SummaryTile(label: String, value: String, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill follows the rounded Radius.md shape; reversed, the
    // colour would paint square corners outside the clip.
    Column(
        modifier = modifier
            .clip(Radius.md)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(horizontal = Space.md, vertical = Space.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(Space.xs))
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
        )
    }
}
