/*
 * Settles the sheet at Half first, then animates the list to position before plus index.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.lazy.LazyListState

private suspend fun selectFromMapItem(
    sheetState: ExploreSheetState,
    listState: LazyListState,
    before: Int,
    index: Int,
) {
    if (sheetState.settled != SheetStop.Half) sheetState.moveTo(SheetStop.Half)
    // For example, before 2 and index 3 scroll to item 5.
    listState.animateScrollToItem(before + index)
}
