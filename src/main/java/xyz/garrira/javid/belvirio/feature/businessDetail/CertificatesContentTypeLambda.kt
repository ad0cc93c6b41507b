package xyz.garrira.javid.belvirio.feature.businessDetail

/** Content-type lookup for the certificates carousel; every item has the same (null) type. */
class CertificatesContentTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only to bounds-check the index, so an out-of-range index still throws.
        items[index]
        return null
    }
}
