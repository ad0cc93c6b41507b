/*
 * Singleton function object that ignores its argument and returns null for any input.
 */
package xyz.garrira.javid.belvirio.feature.explore

// Default content type for lazy items: always null.
object NullItemKey2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
