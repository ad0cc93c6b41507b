/*
 * Turns the scroll position into a 0 to 1 header collapse fraction and holds measured title
 * positions as Compose state, so readers recompose when any of them changes.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Collapse state of the hero header, driven by the scroll position. Plain delegate reads. */
class HeroCollapse(private val scroll: ScrollState) {
    var range by mutableFloatStateOf(1f)
    val offset get() = scroll.value.toFloat()
    /**
     * Range is raised to at least 1 so the division never divides by zero; for example, scroll 100
     * over range 400 gives 0.25, and any scroll past the range stays at 1.
     */
    val progress get() = (offset / range.coerceAtLeast(1f)).coerceIn(0f, 1f)
    var heroTitleStart by mutableFloatStateOf(0f)
    var heroTitleCenterY by mutableFloatStateOf(0f)
    var barTitleStart by mutableFloatStateOf(0f)
    var barTitleCenterY by mutableFloatStateOf(0f)
    /**
     * False until both centre Y values have been set above zero.
     */
    val titlesPlaced get() = heroTitleCenterY > 0f && barTitleCenterY > 0f
    val flight get() = FastOutSlowInEasing.transform(progress)
}
