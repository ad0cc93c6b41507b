/*
 * Holds two composable lambdas as object-level values, so each is built once and then reused
 * rather than re-created at every use. One is a shimmer placeholder row for lazy lists, the other
 * a text label drawn with the theme's labelMedium style.
 */
package xyz.garrira.javid.belvirio.feature.following

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import xyz.garrira.javid.belvirio.core.ui.components.ShimmerBox
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space

internal object ComposableSingletonsFollowingScreenKt {
    // Placeholder row shown while the followed businesses are loading.
    val loadingItem: @Composable LazyItemScope.(Int) -> Unit = {
        ShimmerBox(
            Modifier.padding(horizontal = Space.page, vertical = Space.md).fillMaxWidth().height(64.dp),
            Radius.md,
        )
    }

    /**
     * Content for a RowScope slot, so it can only be placed inside a Row-based container.
     */
    val followingLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "دنبال می\u200cکنید",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
