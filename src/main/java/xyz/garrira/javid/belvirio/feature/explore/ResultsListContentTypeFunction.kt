package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.domain.model.business.Business

/**
 * Maps a lazy-list index to the content type of the [Business] at that index, for
 * [androidx.compose.foundation.lazy.LazyListScope.items].
 */
class ResultsListContentTypeFunction(
    private val contentType: (Business) -> Any?,
    private val items: List<Business>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions. index must lie within
     * items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
