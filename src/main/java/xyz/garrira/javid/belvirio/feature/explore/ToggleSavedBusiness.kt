/*
 * Binds a business to the toggle callback, which receives that business's id on invoke.
 */
package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.domain.model.business.Business

private class ToggleSavedBusiness(
    private val onToggleSaved: (Long) -> Unit,
    private val business: Business,
) : () -> Unit {
    override fun invoke() = onToggleSaved(business.id)
}
