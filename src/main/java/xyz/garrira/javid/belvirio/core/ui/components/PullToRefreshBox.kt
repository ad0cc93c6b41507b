/*
 * Wraps content in a Box whose pullToRefresh modifier feeds the drag distance into a remembered
 * state. The indicator is drawn after content, so it sits on top. The state's distanceFraction
 * drives either the stock indicator or a custom circle holding the brand mark.
 */
package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Pull down on [content] to call [onRefresh]; the indicator shows while [isRefreshing]. It sits
 * [indicatorTopOffset] below the top. With [showLogoArrow] the indicator is the brand mark, which
 * assembles as the pull grows and waits while refreshing; otherwise it is the Material spinner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullToRefreshBox(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    indicatorTopOffset: Dp = 0.dp,
    showLogoArrow: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Remembered, so the pull distance persists across recompositions while dragging.
    val state = rememberPullToRefreshState()
    Box(modifier.pullToRefresh(isRefreshing = isRefreshing, state = state, onRefresh = onRefresh)) {
        content()
        val place = Modifier.align(Alignment.TopCenter).padding(top = indicatorTopOffset)
        // The stock indicator handles its own visibility. The custom circle is composed only while
        // refreshing or while a pull is in progress, so nothing covers the content at rest.
        if (!showLogoArrow) {
            PullToRefreshDefaults.Indicator(state = state, isRefreshing = isRefreshing, modifier = place)
        } else if (isRefreshing || state.distanceFraction > 0f) {
            // The mark is sized to sit inside the 40 dp circle.
            val mark = Modifier.size(24.dp)
            // Fades in with the pull: at fraction 0.5 alpha is 0.5, past the threshold it is
            // capped at 1, and while refreshing it is fully opaque.
            Box(
                place
                    .graphicsLayer { alpha = if (isRefreshing) 1f else state.distanceFraction.coerceIn(0f, 1f) }
                    .size(40.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (isRefreshing) {
                    WaitingNoobatyarMark(waiting = true, modifier = mark)
                } else {
                    // The raw fraction is passed on uncapped, so it can exceed 1 when pulled past
                    // the threshold.
                    PullingNoobatyarMark(progress = state.distanceFraction, modifier = mark)
                }
            }
        }
    }
}
