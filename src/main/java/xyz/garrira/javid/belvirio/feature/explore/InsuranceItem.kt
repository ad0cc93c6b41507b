package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import xyz.garrira.javid.belvirio.domain.model.business.Insurance

// One insurer in the insurance sheet, with its logo; selected when its slug is the selected one.
@Composable
internal fun LazyItemScope.InsuranceItem(fund: Insurance, selectedSlug: String?, onSelect: (String) -> Unit) {
    // A null selectedSlug selects no insurer, since slug is passed on as a String.
    val selected = fund.slug == selectedSlug
    // Selection reports the slug, not the Insurance object.
    OptionRow(fund.name, selected, { InsuranceLogo(fund.logo) }, { onSelect(fund.slug) })
}
