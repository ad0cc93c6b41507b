package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.AnchoredDraggableDefaults
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Creates and remembers an [ExploreSheetState]. */
@Composable
fun rememberExploreSheetState(): ExploreSheetState = remember { ExploreSheetState() }

/**
 * A draggable bottom sheet with three stops — [SheetStop.Collapsed],
 * [SheetStop.Half], [SheetStop.Expanded] — drawn over [body]. The sheet is a
 * plain [Surface] that slides between the measured stop heights.
 *
 * The dragged position is a continuous offset from the top of the available area.
 * A vertical drag is claimed via [anchoredDraggable]; nested scrolling from the
 * sheet's content is routed to the sheet through [SheetNestedScroll].
 *
 * @param state the sheet offset + stop model, created by [rememberExploreSheetState].
 * @param collapsedHeight height of a fully collapsed sheet.
 * @param halfHeight height of the default half-open sheet.
 * @param handle the drag-handle band at the top of the sheet.
 * @param sheetContent the sheet's content below [handle], filling the remaining height.
 * @param body the content drawn behind the sheet.
 */
@Composable
fun ExploreSheetLayout(
    state: ExploreSheetState,
    collapsedHeight: Dp,
    halfHeight: Dp,
    shape: Shape,
    color: Color,
    shadowElevation: Dp,
    modifier: Modifier = Modifier,
    handle: @Composable () -> Unit,
    sheetContent: @Composable () -> Unit,
    body: @Composable () -> Unit,
) {
    // Stop offsets are measured from the top of this box, so its height sets every anchor.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val maxPx = constraints.maxHeight.toFloat()
        val halfPx = with(density) { halfHeight.toPx() }
        val collapsedPx = with(density) { collapsedHeight.toPx() }

        // Anchors are offsets from the top; coerced so a too-tall stop can't go negative.
        SideEffect {
            // SideEffect runs after every committed composition, so the anchors follow changes in
            // available height, density or the stop heights.
            state.drag.updateAnchors(
                DraggableAnchors {
                    SheetStop.Expanded at 0f
                    // Example: maxPx 2000 and halfPx 800 put Half at offset 1200, leaving 800 px
                    // of sheet visible.
                    SheetStop.Half at (maxPx - halfPx).coerceAtLeast(0f)
                    SheetStop.Collapsed at (maxPx - collapsedPx).coerceAtLeast(0f)
                },
            )
        }

        // Drawn first so the Surface that follows stacks above it.
        body()

        // The offset comes before nestedScroll and anchoredDraggable, so the touch area moves with
        // the sheet. The Surface keeps its full height and extends below the bottom edge by the
        // offset.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .offset {
                    // NaN until the anchors are first applied — fall back to the
                    // Half position.
                    val raw = state.offset
                    // roundToInt throws on NaN, so this fallback has to run first. Half matches
                    // the state's initial stop, so the first frame doesn't jump.
                    val y = if (raw.isNaN()) maxPx - halfPx else raw
                    IntOffset(0, y.roundToInt())
                }
                .nestedScroll(remember(state) { SheetNestedScroll(state.drag) })
                .anchoredDraggable(
                    state = state.drag,
                    orientation = Orientation.Vertical,
                    flingBehavior = AnchoredDraggableDefaults.flingBehavior(
                        state = state.drag,
                        // A drag settles at the next stop once it covers 40% of the distance.
                        positionalThreshold = { distance -> distance * 0.4f },
                        // Matches the offset animations so a flick and an animate glide alike.
                        animationSpec = SheetSpring,
                    ),
                ),
            shape = shape,
            color = color,
            shadowElevation = shadowElevation,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Fixed band at the top of the sheet.
                handle()

                // The sheet's content fills the weighted region below.
                Box(modifier = Modifier.weight(1f)) {
                    sheetContent()
                }
            }
        }
    }
}

/**
 * Shared by flings and moveTo. A damping ratio of 0.9 is just under critical, so settling
 * overshoots only slightly.
 */
internal val SheetSpring: SpringSpec<Float> = spring(
    dampingRatio = 0.9f,
    stiffness = 500f,
)

// Flick velocity in px/s.
internal const val FLICK_VELOCITY = 600f

// Peek height of the collapsed list.
val COLLAPSED_LIST_PEEK: Dp = 52.dp
