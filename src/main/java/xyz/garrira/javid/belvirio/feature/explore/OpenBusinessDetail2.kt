package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.domain.model.business.Business

private class OpenBusinessDetail2(
    private val onOpenDetail: (Long) -> Unit,
    private val business: Business,
) : () -> Unit {
    /**
     * Only the id is passed on, read from the business held since construction.
     */
    override fun invoke() = onOpenDetail(business.id)
}
