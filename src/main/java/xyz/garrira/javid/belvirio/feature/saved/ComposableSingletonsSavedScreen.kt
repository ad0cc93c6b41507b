/*
 * Defines two reusable composable lambdas for the saved list: a shimmer row shown while items load
 * and a message shown when nothing is saved. Because they are top-level values, every call site
 * gets the same lambda instance rather than a new one on each composition.
 */
package xyz.garrira.javid.belvirio.feature.saved

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Bookmark
import com.composables.icons.lucide.Lucide
import xyz.garrira.javid.belvirio.core.ui.components.ShimmerBox
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.StateMessage

/**
 * The Int parameter is never read, so every placeholder row looks identical: full width, 72dp
 * tall, with page and md spacing around it.
 */
internal val savedLoadingPlaceholder: @Composable LazyItemScope.(Int) -> Unit = {
    ShimmerBox(
        modifier = Modifier
            .padding(horizontal = Space.page, vertical = Space.md)
            .fillMaxWidth()
            .height(72.dp),
        radius = Radius.md,
    )
}

/**
 * Takes no index, so it fills a single item slot, with 60dp of top padding.
 */
internal val savedEmptyState: @Composable LazyItemScope.() -> Unit = {
    StateMessage(
        icon = Lucide.Bookmark,
        title = "هنوز مرکزی نشان نکرده\u200Cاید",
        body = "مرکزها را با علامت نشان ذخیره کنید تا اینجا باشند.",
        modifier = Modifier.padding(top = 60.dp),
    )
}
