package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.feature.discovery.Space

/**
 * Stateless card: selected comes from the caller, and onClick only reports the tap. A null content
 * leaves only the header row.
 */
@Composable
fun PaymentOptionCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    instant: Boolean,
    onClick: () -> Unit,
    content: (@Composable () -> Unit)? = null
) {
    // The border and the background gradient both switch on selected, so the two always change
    // together.
    DarkCard(
        onClick = onClick,
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else Color(0x223A4D6A)),
        brush = if (selected) Brush.linearGradient(listOf(Color(0x3322D3EE), Color(0xAA13263E))) else Brush.verticalGradient(listOf(Color(0xCC142337), Color(0xE611172A)))
    ) {
        Column(Modifier.padding(Space.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioDot(selected, instant)
                Spacer(Modifier.width(Space.md))
                // weight(1f) gives the text column all the width left after the dot and spacer.
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
                    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Extra content is only shown while the option is selected
            if (content != null) {
                // With instant set, tween(0) shows or hides the content within a single frame and
                // skips the size animation. Otherwise the content expands on a softer spring and
                // shrinks on a stiffer one, so collapsing settles faster than expanding.
                AnimatedVisibility(
                    visible = selected,
                    enter = if (instant) fadeIn(animationSpec = tween(0)) else expandVertically(spring(stiffness = Spring.StiffnessMediumLow)) + fadeIn(),
                    exit = if (instant) fadeOut(animationSpec = tween(0)) else shrinkVertically(spring(stiffness = Spring.StiffnessMedium)) + fadeOut()
                ) {
                    // The top padding separates revealed content from the header, and spacedBy
                    // sets the gap between items that content emits.
                    Column(Modifier.padding(top = Space.md), verticalArrangement = Arrangement.spacedBy(Space.md)) {
                        content()
                    }
                }
            }
        }
    }
}
