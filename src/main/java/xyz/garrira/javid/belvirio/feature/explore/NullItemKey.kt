/*
 * A shared singleton function that maps every item, even null, to null.
 */
package xyz.garrira.javid.belvirio.feature.explore

// Default content type for lazy items: always null.
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
