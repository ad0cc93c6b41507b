// Stand-in for the map library (ovh.plrapps.mapcompose), written from the app's calls: only what it uses.
package ovh.plrapps.mapcompose.ui.state.markers.model

/** How a marker is drawn: on its own, or grouped by the clusterer with the given id. */
sealed interface RenderingStrategy {
    data object Default : RenderingStrategy
    data class Clustering(val clustererId: String) : RenderingStrategy
}
