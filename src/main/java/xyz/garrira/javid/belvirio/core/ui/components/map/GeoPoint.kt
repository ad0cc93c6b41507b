package xyz.garrira.javid.belvirio.core.ui.components.map

/** A position on Earth in degrees. */
data class GeoPoint(val latitude: Double, val longitude: Double)
