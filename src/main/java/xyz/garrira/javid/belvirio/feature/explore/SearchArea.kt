/*
 * Models four search scopes, each with a display label: no location limit, a city with code,
 * centre and radius in kilometres, or one of two plain coordinate variants.
 */
package xyz.garrira.javid.belvirio.feature.explore

/**
 * The area the shops search is scoped to.
 */
sealed interface SearchArea {
    /**
     * Fixed text in every variant except City, whose label comes from its constructor.
     */
    val label: String

    data object Anywhere : SearchArea {
        override val label = "همه شهرها"
    }

    data class City(
        val code: Int,
        override val label: String,
        val latitude: Double,
        val longitude: Double,
        val radiusKm: Double,
    ) : SearchArea

    data class NearMe(val latitude: Double, val longitude: Double) : SearchArea {
        override val label = "نزدیک من"
    }

    data class Picked(val latitude: Double, val longitude: Double) : SearchArea {
        override val label = "محدوده انتخابی روی نقشه"
    }
}
