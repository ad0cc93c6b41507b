/*
 * Renders the explore screen's search-suggestion panel and a skeleton row for loading states.
 * SearchSuggestions lays out an optional recent-searches section with a clear action, then the
 * fixed popular list. It builds every entry through SuggestionRow and passes the tapped string
 * back through onPick. No state is held here: the caller owns the recent list and decides what
 * picking or clearing does.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.History
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TrendingUp
import xyz.garrira.javid.belvirio.core.ui.components.ShimmerBox
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space

/** Fixed list of popular search terms shown below the recent searches. */
val popularSearches = listOf(
    "دندان‌پزشک",
    "متخصص پوست",
    "آرایشگاه زنانه",
    "ارتودنسی",
    "روان‌شناس",
    "فیزیوتراپی",
    "کاشت مو",
    "آزمایشگاه",
    "متخصص اطفال",
)

/**
 * Skeleton row made of a 56dp square and three bars at 55%, 40% and 30% of the column width, so a
 * loading list hints at a title and two shorter lines.
 */
@Composable
internal fun RowShimmer() {
    Row(
        Modifier.padding(horizontal = Space.page, vertical = Space.md),
        verticalAlignment = Alignment.Top,
    ) {
        ShimmerBox(Modifier.size(56.dp), Radius.md)
        Spacer(Modifier.width(Space.md))
        // weight(1f) gives the column whatever width is left after the square and spacer, so the
        // bar fractions are measured against that remainder, not the full row.
        Column(Modifier.weight(1f)) {
            ShimmerBox(Modifier.fillMaxWidth(0.55f).height(14.dp), Radius.sm)
            Spacer(Modifier.height(Space.sm))
            ShimmerBox(Modifier.fillMaxWidth(0.4f).height(12.dp), Radius.sm)
            Spacer(Modifier.height(Space.sm))
            ShimmerBox(Modifier.fillMaxWidth(0.3f).height(12.dp), Radius.sm)
        }
    }
}

@Composable
internal fun SearchSuggestions(
    recent: List<String>,
    onPick: (String) -> Unit,
    onClearRecent: () -> Unit,
) {
    Column(Modifier.padding(vertical = Space.sm)) {
        // With an empty recent list, the header, clear button and trailing spacer are all skipped,
        // and the panel opens directly with the popular section.
        if (recent.isNotEmpty()) {
            Row(
                Modifier.padding(start = Space.page, end = Space.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "جستجوهای اخیر",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onClearRecent) { Text("پاک کردن") }
            }
            // Each lambda captures its own q, so a tap reports that row's text; duplicate entries
            // in recent render as separate rows.
            recent.forEach { q -> SuggestionRow(Lucide.History, q) { onPick(q) } }
            Spacer(Modifier.height(Space.md))
        }
        Text(
            "پرجستجوها",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = Space.page, vertical = Space.sm),
        )
        popularSearches.forEach { q -> SuggestionRow(Lucide.TrendingUp, q) { onPick(q) } }
        Hairline(Modifier.padding(top = Space.sm))
    }
}

@Composable
internal fun SuggestionRow(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
) {
    // Surface with onClick makes the whole full-width row the tap target, and the transparent
    // color keeps the parent's background showing through.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        color = Color.Transparent,
    ) {
        Row(
            Modifier.height(44.dp).padding(horizontal = Space.page),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null content description, accessibility services announce only the row's
            // text.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(Space.lg))
            Text(text, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
