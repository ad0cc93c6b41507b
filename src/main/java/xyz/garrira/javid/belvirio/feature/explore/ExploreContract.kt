package xyz.garrira.javid.belvirio.feature.explore

/**
 * Radius choices in kilometres, smallest first.
 */
val radiusOptionsKm: List<Double> = listOf(3.0, 10.0, 25.0, 50.0)

// Latitude of the search centre, or null when searching anywhere.
val SearchArea.latitude: Double? get() = when (this) {
    is SearchArea.NearMe -> latitude
    is SearchArea.City -> latitude
    is SearchArea.Picked -> latitude
    // Anywhere has no centre, so latitude and longitude are null together.
    SearchArea.Anywhere -> null
}

// Longitude of the search centre, or null when searching anywhere.
val SearchArea.longitude: Double? get() = when (this) {
    is SearchArea.NearMe -> longitude
    is SearchArea.City -> longitude
    is SearchArea.Picked -> longitude
    SearchArea.Anywhere -> null
}
