package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared content lambdas used by ExploreSuggestions.kt.
internal object ComposableSingletonsExploreSuggestionsKt {

    // ─── composables ──────────────────────────────────────────────────────────
    internal val clearRecentLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -609563247,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(text = "پاک کردن")
    } as @Composable RowScope.() -> Unit
}
