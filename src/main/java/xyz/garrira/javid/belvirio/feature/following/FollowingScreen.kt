/*
 * Shows the businesses the user follows as a scrollable list backed by FollowingViewModel, whose
 * state decides what the list shows. The screen reads loading, business and error fields from the
 * view model's state flow and picks one of three branches: placeholder rows, a message with
 * optional retry, or the list itself. Each row opens its business through the caller's callback,
 * keyed by the business id. Unfollow and retry are sent back into the view model, which re-emits
 * state and redraws the screen.
 */
package xyz.garrira.javid.belvirio.feature.following

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.UserPlus
import org.koin.compose.viewmodel.koinViewModel
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.businessDetail.TopBar
import xyz.garrira.javid.belvirio.feature.discovery.BusinessAvatar
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.StateMessage
import xyz.garrira.javid.belvirio.feature.discovery.areaLine
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

@Composable
fun FollowingScreen(
    onNavigateBack: () -> Unit,
    onOpenBusiness: (Long) -> Unit,
    viewModel: FollowingViewModel = koinViewModel(),
) {
    // collectAsState subscribes to the flow, so each new state emitted by the view model
    // recomposes the whole screen.
    val state by viewModel.state.collectAsState()
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopBar("دنبال‌شده‌ها", true, onNavigateBack)

        LazyColumn(contentPadding = PaddingValues(bottom = Space.xl)) {
            // Branch order matters: loading wins even when businesses are already present, and an
            // error is shown only when the list is empty. With an error and a non-empty list, the
            // list is drawn and the error is not shown.
            when {
                // While loading, four rows rendered by the shared loadingItem content stand in for
                // real entries.
                state.isLoading -> items(4, itemContent = ComposableSingletonsFollowingScreenKt.loadingItem)
                state.businesses.isEmpty() -> item {
                    // With a non-null error, the error text becomes the title and a retry label
                    // appears; with no error the title is the empty hint and the label is null.
                    // viewModel::load is passed in both cases.
                    StateMessage(
                        Lucide.UserPlus,
                        state.error ?: "هنوز صفحه‌ای را دنبال نمی‌کنید",
                        if (state.error != null) "دوباره تلاش کنید." else "در صفحه هر مرکز «دنبال کردن» را بزنید تا اینجا بیاید.",
                        if (state.error != null) "تلاش دوباره" else null,
                        viewModel::load,
                        Modifier.padding(top = 60.dp),
                    )
                }

                else -> {
                    item {
                        // The header counts the followed pages in Persian digits; for example,
                        // three businesses give the digit three followed by the page word.
                        Text(
                            "${state.businesses.size.toPersianDigits()} صفحه",
                            modifier = Modifier.padding(horizontal = Space.page, vertical = Space.md),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // Keying by business id keeps row identity when unfollow removes an entry;
                    // Compose rejects duplicate keys, so ids must be unique within the list.
                    itemsIndexed(state.businesses, key = { _, b -> b.id }) { index, business ->
                        FollowedRow(
                            business = business,
                            onOpen = { onOpenBusiness(business.id) },
                            onUnfollow = { viewModel.unfollow(business.id) },
                        )
                        // A divider goes between rows only; for three businesses, indexes 0 and 1
                        // get one and index 2, the lastIndex, does not.
                        if (index != state.businesses.lastIndex) {
                            Hairline(Modifier.padding(start = 84.dp))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FollowedRow(business: Business, onOpen: () -> Unit, onUnfollow: () -> Unit) {
    // The whole row opens the business; the unfollow button takes its own clicks instead.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = Space.page, vertical = Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BusinessAvatar(business, 52.dp)
        Spacer(Modifier.width(Space.md))
        // weight(1f) gives the text column whatever width the avatar and button leave, so long
        // titles ellipsize rather than push the button out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(business.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining, so a missing category shows only the area
            // line, and if both are blank the line is empty.
            Text(
                listOf(business.categoryLabel, areaLine(business)).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(Space.sm))
        // The button only reports the tap; removing the business from the list is left to the view
        // model's unfollow.
        OutlinedButton(onClick = onUnfollow, shape = Radius.md, contentPadding = PaddingValues(horizontal = Space.md), modifier = Modifier.height(34.dp)) {
            Text("لغو", style = MaterialTheme.typography.labelMedium)
        }
    }
}
