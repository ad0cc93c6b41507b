/*
 * Gives a resume-pause lifecycle effect the result it must return, for effects whose resume step
 * needs no cleanup.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

public class PauseOrDisposeEffectResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
    }
}
