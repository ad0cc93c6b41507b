package xyz.garrira.javid.belvirio.feature.businessDetail

/**
 * Key generator for the portfolio carousel.
 */
class PortfolioKeyLambda(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; the key sees both index and
     * item.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
