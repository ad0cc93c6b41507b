package xyz.garrira.javid.belvirio.feature.discovery

import androidx.compose.ui.graphics.vector.ImageVector
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.explore.pinStyle

/** The icon of the business's category group, the same one its map pin shows. */
fun Business.categoryIcon(): ImageVector = pinStyle().icon
