/*
 * Computes each position's key from its index and item via key.
 */
package xyz.garrira.javid.belvirio.feature.explore

private class ResultsItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
