package xyz.garrira.javid.belvirio.feature.businessDetail

/** Content-type lookup for the portfolio carousel; every item has the same (null) type. */
class PortfolioContentTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only to bounds-check the index, so an out-of-range index still throws.
        items[index]
        return null
    }
}
