package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Scrolling the list while the sheet is below Expanded first drives the sheet;
 * delta the list leaves unconsumed moves the sheet as well, so one continuous
 * gesture grows the sheet and then scrolls the contents — and reverses cleanly.
 */
internal class SheetNestedScroll(
    private val drag: AnchoredDraggableState<SheetStop>,
) : NestedScrollConnection {

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only upward user drags are taken here, so downward drags reach the list first.
        // Fling-driven scrolling is left to the fling callbacks.
        if (available.y >= 0f || source != NestedScrollSource.UserInput) return Offset.Zero
        // Swallow upward delta only while it can still move the sheet.
        return Offset(0f, drag.dispatchRawDelta(available.y))
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        // Whatever the list didn't consume moves the sheet.
        return Offset(0f, drag.dispatchRawDelta(available.y))
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // Fling up from below Expanded → swallow it and settle the sheet, so the
        // sheet grows fully before its contents scroll.
        val min = drag.anchors.minPosition()
        // The smallest anchor offset is the fullest sheet, so an offset above it means the sheet
        // can still grow.
        if (available.y < 0f && drag.requireOffset() > min) {
            settle(available.y)
            return available
        }
        return Velocity.Zero
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // Leftover fling velocity is always consumed, so the sheet ends on an anchor.
        settle(available.y)
        return available
    }

    /** A decisive fling snaps to the neighbour in its direction; a slow one to the nearest. */
    private suspend fun settle(velocity: Float) {
        // Offset is NaN until anchors exist, and then there is nothing to settle.
        val current = drag.offset.takeIf { !it.isNaN() } ?: return
        val anchors = drag.anchors
        val target = when {
            // Negative velocity is upward, so this picks the anchor at a smaller offset. 600 is
            // the cutoff for a decisive fling.
            velocity < -FLICK_VELOCITY -> anchors.closestAnchor(current, false)
            velocity > FLICK_VELOCITY -> anchors.closestAnchor(current, true)
            else -> anchors.closestAnchor(current)
        } ?: return
        drag.animateTo(target, SheetSpring)
    }
}
