// Stand-in for the map library (ovh.plrapps.mapcompose), written from the app's calls: only what it uses.
package ovh.plrapps.mapcompose.ui.layout

/** Minimum-scale mode that pins the smallest allowed scale to [scale]. */
data class Forced(val scale: Double)
