/*
 * Jumps the list to item zero without animation, the same steps as scrollListToTop.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToTopForSearchMap(listState: LazyListState) {
    listState.scrollToItem(0)
}
