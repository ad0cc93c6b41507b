/*
 * Animates the pager to the page index given by Pages.lastIndex.
 */
package xyz.garrira.javid.belvirio.feature.welcome

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToLastPage(pager: PagerState) = pager.animateScrollToPage(Pages.lastIndex)
