package xyz.garrira.javid.belvirio.feature.businessDetail

/** Default content type for lazy list items: always null. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
