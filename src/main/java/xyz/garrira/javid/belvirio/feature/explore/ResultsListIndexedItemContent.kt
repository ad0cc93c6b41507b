package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.discovery.BusinessRow
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.OwnerInviteRow
import xyz.garrira.javid.belvirio.feature.discovery.Space

/**
 * Item content for the indexed results list: a [BusinessRow] for the business at the given
 * index, a [Hairline] divider below every row but the last, and the [OwnerInviteRow] after the
 * fifth row (or after the last row when there are five or fewer results).
 */
class ResultsListIndexedItemContent(
    private val items: List<Business>,
    private val state: ExploreState,
    private val selectedId: Long?,
    private val onToggleSaved: (Business) -> Unit,
    private val onOpenDetail: (Business) -> Unit,
    private val onOwnerInvite: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, yet the divider and invite checks below read state.results,
        // so both lists must hold the same rows in the same order.
        val business = items[index]
        Column(
            // Animates placement, appearance and disappearance of the row.
            modifier = with(scope) { Modifier.animateItem() },
        ) {
            // A null selectedId leaves every row inactive.
            BusinessRow(
                business = business,
                saved = state.savedIds.contains(business.id),
                active = selectedId != null && business.id == selectedId,
                // Remembered per callback and business so the click lambdas are reused
                // across recompositions.
                onToggleSaved = remember(onToggleSaved, business) { { onToggleSaved(business) } },
                onOpen = remember(onOpenDetail, business) { { onOpenDetail(business) } },
            )
            // The last result gets no divider, so the list never ends on a trailing hairline.
            if (index != state.results.lastIndex) {
                Hairline(modifier = Modifier.padding(start = ROW_DIVIDER_INSET))
            }
            // Owner-invite CTA sits immediately after the fifth row (or at the end
            // if there are fewer rows than that).
            val showInviteAfterNthRow = index == OWNER_ROW_INDEX
            val showInviteAtEnd = index == state.results.lastIndex && state.results.size <= OWNER_ROW_INDEX
            // With 5 results, index 4 meets both checks but still shows one invite. With 3 results
            // it follows index 2; with 8, only index 4.
            if (showInviteAfterNthRow || showInviteAtEnd) {
                OwnerInviteRow(
                    onClick = onOwnerInvite,
                    modifier = Modifier.padding(horizontal = Space.page, vertical = Space.md),
                )
            }
        }
    }
}
