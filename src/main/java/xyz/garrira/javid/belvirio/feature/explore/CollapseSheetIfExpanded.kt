/*
 * Moves an Expanded sheet down to Half; other stops are left alone.
 */
package xyz.garrira.javid.belvirio.feature.explore

private suspend fun collapseSheetIfExpanded(sheetState: ExploreSheetState) {
    if (sheetState.settled == SheetStop.Expanded) sheetState.moveTo(SheetStop.Half)
}
