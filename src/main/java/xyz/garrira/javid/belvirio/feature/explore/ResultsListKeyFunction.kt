package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.domain.model.business.Business

/**
 * Maps a lazy-list index to the key of the [Business] at that index, for
 * [androidx.compose.foundation.lazy.LazyListScope.items].
 */
class ResultsListKeyFunction(
    private val key: (Business) -> Any,
    private val items: List<Business>,
) : (Int) -> Any {
    /**
     * Keys must be unique across the list, since Compose rejects duplicate lazy-list keys. index
     * must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
