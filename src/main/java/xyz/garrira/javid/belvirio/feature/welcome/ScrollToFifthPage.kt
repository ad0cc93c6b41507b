/*
 * Animates the pager to the page at zero-based index four.
 */
package xyz.garrira.javid.belvirio.feature.welcome

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToFifthPage(pager: PagerState) {
    pager.animateScrollToPage(4)
}
