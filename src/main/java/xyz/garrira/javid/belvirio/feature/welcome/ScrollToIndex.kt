/*
 * Animates the pager to whatever page index the caller passes in.
 */
package xyz.garrira.javid.belvirio.feature.welcome

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToIndex(pager: PagerState, index: Int) = pager.animateScrollToPage(index)
