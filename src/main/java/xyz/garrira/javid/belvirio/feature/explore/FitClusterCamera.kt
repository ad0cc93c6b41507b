/*
 * Passes a cluster's marker x/y pairs, the current fraction and a minimum span to fitCamera, then
 * clears the user-moved flag.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ovh.plrapps.mapcompose.api.ClusterData
import ovh.plrapps.mapcompose.ui.state.MapState

private suspend fun fitClusterCamera(
    state: MapState,
    cluster: ClusterData,
    fraction: State<Float>,
    userMoved: MutableState<Boolean>,
) {
    fitCamera(
        state,
        cluster.markers.map { it.x to it.y },
        fraction.value,
        CLUSTER_MIN_SPAN,
    )
    // Runs only after fitCamera returns, so a thrown error leaves the flag set.
    userMoved.value = false
}
