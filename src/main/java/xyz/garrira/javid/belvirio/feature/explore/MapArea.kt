package xyz.garrira.javid.belvirio.feature.explore

import xyz.garrira.javid.belvirio.core.ui.components.map.GeoPoint

/** The map's center and radius. */
data class MapArea(val center: GeoPoint, val radiusKm: Double)
