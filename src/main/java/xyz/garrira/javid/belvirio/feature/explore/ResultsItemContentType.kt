package xyz.garrira.javid.belvirio.feature.explore

private class ResultsItemContentType(private val items: List<Any>) : (Int) -> Any? {
    // The item is read, but no content type is assigned.
    override fun invoke(i: Int): Any? {
        // An index outside items still throws here, even though null is returned.
        items[i]
        return null
    }
}
