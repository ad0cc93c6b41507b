/*
 * Animates a tab's pop value when its selection changes, and records in shown that the tab has
 * appeared at least once.
 */
package xyz.garrira.javid.belvirio.core.navigation.navHost

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

internal suspend fun animateTabPop(
    isSelected: Boolean,
    pop: Animatable<Float, AnimationVector1D>,
    shown: MutableState<Boolean>,
) {
    if (!isSelected) {
        // An unselected tab seen for the first time is only marked shown, with no dip animation.
        if (!shown.value) {
            shown.value = true
            return
        }

        pop.animateTo(0.86f, tween(90))
        pop.animateTo(1f, spring(0.6f, 1500f))
    } else {
        pop.snapTo(0.78f)
        pop.animateTo(1f, spring(0.42f, 1500f))
    }
    shown.value = true
}
