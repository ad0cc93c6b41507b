package xyz.garrira.javid.belvirio.feature.explore

/**
 * Content-type function for [androidx.compose.foundation.lazy.LazyListScope.items] that gives
 * every item the same `null` content type.
 */
object ResultsListNullContentType : (Any?) -> Nothing? {
    /**
     * Every item shares one content type, so any item's composition can be reused for any other.
     */
    override fun invoke(item: Any?): Nothing? = null
}
