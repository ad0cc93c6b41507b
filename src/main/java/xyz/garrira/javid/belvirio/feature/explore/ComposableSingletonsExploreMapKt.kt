/*
 * Holds four composable content blocks for the explore map as properties of one object. Each is
 * built once with composableLambdaInstance, so callers get the same lambda instance on every
 * composition. Two blocks draw marker dots, one is a hint pill and one is the content of a search
 * button.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Search

// Shared content lambdas used by ExploreMap.kt.
object ComposableSingletonsExploreMapKt {

    // ─── composables ──────────────────────────────────────────────────────────
    internal val myLocationDot: @Composable () -> Unit = composableLambdaInstance(
        key = -332293292,
        tracked = false,
    ) @Composable {
        MyLocationDot()
    } as @Composable () -> Unit

    internal val pickedAreaDot: @Composable () -> Unit = composableLambdaInstance(
        key = -1563585835,
        tracked = false,
    ) @Composable {
        PickedAreaDot()
    } as @Composable () -> Unit

    internal val moveMapHintPill: @Composable AnimatedVisibilityScope.() -> Unit = composableLambdaInstance(
        key = -2002769765,
        tracked = false,
    ) @Composable { _: AnimatedVisibilityScope ->
        MapPill("نقشه را جابه\u200cجا کنید", null, null)
    } as @Composable AnimatedVisibilityScope.() -> Unit

    /**
     * The 20 dp icon has no content description, so screen readers announce only the label that
     * follows it.
     */
    internal val searchHereButtonContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -391374623,
        tracked = false,
    ) @Composable { _: RowScope ->
        Icon(
            imageVector = Lucide.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "جستجو در این نقطه",
            fontWeight = FontWeight.Bold,
        )
    } as @Composable RowScope.() -> Unit
}
