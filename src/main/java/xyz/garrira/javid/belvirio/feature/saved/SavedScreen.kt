/*
 * Shows the saved businesses as one scrolling list whose first item is a header holding a title
 * and, when any businesses are present, their count. The list body follows SavedViewModel's state:
 * placeholder rows while isLoading is true, one empty-state item when nothing is saved, and
 * otherwise one BusinessRow per business. Opening a row passes its id to onNavigateToDetail, and
 * toggling its saved mark calls viewModel.unsave with that id.
 */
package xyz.garrira.javid.belvirio.feature.saved

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import xyz.garrira.javid.belvirio.feature.discovery.BusinessRow
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/**
 * bottomPadding is added to Space.xl as the list's bottom content padding, so the last row can
 * scroll past the extra space the caller asks for.
 */
@Composable
fun SavedScreen(
    onNavigateToDetail: (Long) -> Unit,
    bottomPadding: Dp,
    viewModel: SavedViewModel = koinViewModel(),
) {
    // collectAsState recomposes on each new state, keeping the header count and list body in step.
    val state by viewModel.state.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(bottom = Space.xl + bottomPadding),
    ) {
        // Status-bar inset padding sits only on this header item, so it scrolls away with the
        // title.
        item {
            Column(
                modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = Space.page, vertical = Space.lg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "نشان‌شده‌ها",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // With 3 saved businesses, the count line shows 3 in Persian digits.
                if (state.businesses.isNotEmpty()) {
                    Text(
                        text = "${state.businesses.size.toPersianDigits()} مرکز",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Hairline()
        }

        // isLoading is checked first, so placeholders win even when businesses already holds
        // items.
        if (state.isLoading) {
            items(3, itemContent = savedLoadingPlaceholder)
        } else if (state.businesses.isEmpty()) {
            item(content = savedEmptyState)
        } else {
            // Keys must be unique, and keying by id lets rows keep identity when unsave removes
            // one.
            itemsIndexed(state.businesses, key = { _, business -> business.id }) { index, business ->
                BusinessRow(
                    business = business,
                    saved = true,
                    active = false,
                    onToggleSaved = { viewModel.unsave(business.id) },
                    onOpen = { onNavigateToDetail(business.id) },
                )
                // Dividers go only between rows: with 3 businesses, indices 0 and 1 get one and
                // lastIndex 2 does not.
                if (index != state.businesses.lastIndex) {
                    Hairline(Modifier.padding(start = 84.dp))
                }
            }
        }
    }
}
