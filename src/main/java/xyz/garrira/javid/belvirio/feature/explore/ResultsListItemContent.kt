package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.discovery.BookableCard

/**
 * Item content for the results list that shows a [BookableCard] for the business at the given
 * index.
 */
class ResultsListItemContent(
    private val items: List<Business>,
    private val onOpenDetail: (Business) -> Unit,
) {
    /**
     * Unlike the indexed results content, this draws no dividers, saved state or owner invite.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws when index falls outside items, so items must match the item count given to
        // the lazy list.
        val item = items[index]
        // Remembered per callback and business so the open lambda is reused across
        // recompositions.
        val itemOnOpen = remember(onOpenDetail, item) { { onOpenDetail(item) } }
        BookableCard(
            business = item,
            onOpen = itemOnOpen,
        )
    }
}
