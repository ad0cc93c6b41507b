package xyz.garrira.javid.belvirio.feature.welcome

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToFifthPageFromAnyPage(pager: PagerState) {
    // Same fixed zero-based target as scrollToFifthPage, whatever the current page.
    val targetIndex = 4
    pager.animateScrollToPage(targetIndex)
}
