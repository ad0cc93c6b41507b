package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.runtime.Stable

/**
 * Mutable sheet state: the drag offset model and the currently settled [SheetStop].
 * Created and remembered by [rememberExploreSheetState]; [moveTo] animates to a stop.
 */
@Stable
class ExploreSheetState internal constructor() {
    /**
     * Starts at Half, the same stop the layout falls back to before any anchors are applied.
     */
    val drag = AnchoredDraggableState(SheetStop.Half)

    /** Current dragged offset from the top; read inside the layout's `offset { }`. */
    val offset: Float
        get() = drag.offset

    /** The most recently settled stop. */
    val settled: SheetStop
        get() = drag.settledValue

    /** Animate the sheet to [stop]; does nothing until [stop] has an anchor. */
    suspend fun moveTo(stop: SheetStop) {
        // Anchors are first set after the layout composes. Before that, this call returns without
        // moving the sheet.
        if (drag.anchors.hasPositionFor(stop)) {
            drag.animateTo(stop, SheetSpring)
        }
    }
}
