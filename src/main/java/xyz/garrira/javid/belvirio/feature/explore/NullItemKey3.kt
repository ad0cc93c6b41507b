/*
 * Stateless singleton: calling it with any value, null included, yields null.
 */
package xyz.garrira.javid.belvirio.feature.explore

// Default content type for lazy items: always null.
object NullItemKey3 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
