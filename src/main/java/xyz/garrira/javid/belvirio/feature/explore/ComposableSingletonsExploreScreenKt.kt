/*
 * Holds three content lambdas for the explore screen: a label for the clear-filters button and two
 * lazy-list item bodies for loading states. Unlike the map blocks, these are plain lambdas rather
 * than composableLambdaInstance calls, but each is still created once on this object.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import xyz.garrira.javid.belvirio.feature.discovery.Space

// Shared content lambdas used by ExploreScreen.kt.
object ComposableSingletonsExploreScreenKt {

    // ─── composables ──────────────────────────────────────────────────────────
    internal val clearFiltersLabel: @Composable RowScope.() -> Unit = {
        Text(text = "پاک کردن فیلترها")
    }

    /**
     * The Int item index is ignored, so every placeholder row looks the same.
     */
    internal val shimmerRowItem: @Composable LazyItemScope.(Int) -> Unit = { _ ->
        RowShimmer()
    }

    /**
     * Center alignment keeps the small spinner in the middle of the full-width padded row.
     */
    internal val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Space.lg),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp,)
        }
    }
}
