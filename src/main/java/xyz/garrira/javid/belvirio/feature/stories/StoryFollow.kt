package xyz.garrira.javid.belvirio.feature.stories

import androidx.compose.runtime.MutableState

private suspend fun followStory(
    center: StoryCenter,
    businessId: Long,
    followState: MutableState<Boolean>,
    followedHere: MutableState<Boolean>,
    followBusy: MutableState<Boolean>,
) {
    // A false or null result leaves the follow flags unchanged; followBusy is cleared regardless.
    if (center.follow(businessId) == true) {
        followState.value = true
        followedHere.value = true
    }
    followBusy.value = false
}
