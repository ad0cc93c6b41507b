/*
 * Maps gestures on a story viewer area to playback: a held press pauses until release, and a tap
 * steps forward or back by the forward flag. Each step updates the shared index and resets
 * progress to zero. Stepping past the last story calls the center's finished instead.
 */
package xyz.garrira.javid.belvirio.feature.stories

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// tap = navigate, press = pause.
private class StoryTapHandler(
    private val paused: MutableState<Boolean>,
    private val forward: Boolean,
    private val center: StoryCenter,
    private val businessId: Long,
    private val index: MutableIntState,
    private val data: MutableState<BusinessStoriesDto?>,
    private val progress: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A tap also fires onPress first, so paused briefly turns true and back to false.
        detectTapGestures(
            onPress = {
                paused.value = true
                tryAwaitRelease()
                paused.value = false
            },
            onTap = {
                if (forward) next(center, businessId, index, data, progress) else previous(index, progress)
            },
        )
    }
}

/** The next story of the held list, or the viewer's end after the last one. */
private fun next(
    center: StoryCenter,
    businessId: Long,
    index: MutableIntState,
    data: MutableState<BusinessStoriesDto?>,
    progress: MutableFloatState,
) {
    // With three stories lastIndex is 2, so a tap at index 2 finishes; null data gives -1, so the
    // viewer finishes at once.
    if (index.intValue < data.value?.stories.orEmpty().lastIndex) {
        index.intValue += 1; progress.floatValue = 0f
    } else {
        center.finished(businessId)
    }
}

/** The previous story; at the first one this only restarts its progress. */
private fun previous(index: MutableIntState, progress: MutableFloatState) {
    if (index.intValue > 0) index.intValue -= 1
    progress.floatValue = 0f
}
