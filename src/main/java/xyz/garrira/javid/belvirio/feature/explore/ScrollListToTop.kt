/*
 * Jumps the list to its first item without animation, suspending until done.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToTop(listState: LazyListState) {
    listState.scrollToItem(0)
}
