package xyz.garrira.javid.belvirio.core.ui.components.map

object MapTiles {
    // Humanitarian OpenStreetMap tiles. {s} rotates across a/b/c. The system property
    // belvirio.tileUrl (a template with {z}/{x}/{y}) replaces it.
    const val URL = "https://{s}.tile.openstreetmap.fr/hot/{z}/{x}/{y}.png"
    const val ATTRIBUTION = "© OpenStreetMap · HOT"

    const val TILE_SIZE = 256

    // Default view: Tehran.
    val DEFAULT_CENTER = GeoPoint(35.6997, 51.3380)
    const val DEFAULT_ZOOM = 12.0
    const val MIN_ZOOM = 5
    const val MAX_ZOOM = 19

    private val subdomains = listOf("a", "b", "c")

    /**
     * The host is picked from col + row, so a tile always maps to the same host. For col 5 and row
     * 7, 12 % 3 = 0 gives host a.
     */
    fun url(zoom: Int, col: Int, row: Int): String =
        (System.getProperty("belvirio.tileUrl") ?: URL).replace("{s}", subdomains[(col + row) % subdomains.size])
            .replace("{z}", zoom.toString())
            .replace("{x}", col.toString())
            .replace("{y}", row.toString())

    /** Pre-warms the tile cache around [point] (see [prefetchTilesAround]). */
    suspend fun prefetch(point: GeoPoint) = prefetchTilesAround(point)
}
