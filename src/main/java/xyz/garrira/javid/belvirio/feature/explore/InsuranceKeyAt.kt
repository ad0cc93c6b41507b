package xyz.garrira.javid.belvirio.feature.explore

// Looks up the key of the item at the given position.
private class InsuranceKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int) = key(items[index])
}
