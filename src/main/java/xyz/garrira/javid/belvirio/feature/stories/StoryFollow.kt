package xyz.garrira.javid.belvirio.feature.stories

import androidx.compose.runtime.MutableState

private suspend fun followStory(
    center: StoryCenter,
    businessId: Long,
    followState: MutableState<Boolean>,
    followedHere: MutableState<Boolean>,
    following: MutableState<Boolean>,
) {
    // A false or null result leaves the follow flags unchanged; following is cleared regardless.
    if (center.follow(businessId) == true) {
        followState.value = true
        followedHere.value = true
    }
    following.value = false
}
