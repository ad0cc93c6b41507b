/*
 * Checks the map helpers. These cover Web Mercator conversion between GeoPoint and normalised 0..1
 * coordinates, the zoom scale, the on-screen size of an area circle, great-circle distance, the
 * choice of tile URL, and the on-disk tile cache with its freshness and size trimming. The cache
 * tests write tile files themselves into the directory the cache resolved, as an 8-byte saved-at
 * timestamp followed by the PNG bytes, which read then returns split into png and a fresh flag.
 */
package xyz.garrira.javid.belvirio.core.ui.components.map

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import kotlinx.io.files.Path
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MapRulesTest {

    @Test
    fun webMercatorNormalisationHitsKnownTilesClampsAndRoundTrips() {
        // The origin maps to the centre of the unit square. A point near the pole at 180° east
        // clamps to (1, 0), so x grows east and y grows towards the south.
        assertEquals(0.5 to 0.5, GeoPoint(0.0, 0.0).toNormalized())
        val (x, y) = MapTiles.DEFAULT_CENTER.toNormalized()
        // Tehran lies in the OpenStreetMap tile 12/2632/1612.
        assertEquals(2632 to 1612, (x * 4096).toInt() to (y * 4096).toInt())
        assertEquals(1.0 to 0.0, GeoPoint(89.9, 180.0).toNormalized())
        val back = fromNormalized(x, y)
        assertEquals(MapTiles.DEFAULT_CENTER.latitude, back.latitude, 1e-9)
        assertEquals(MapTiles.DEFAULT_CENTER.longitude, back.longitude, 1e-9)
    }

    @Test
    fun scaleDoublesPerZoomWithDensityAndSizesTheAreaCircle() {
        // Scale is 1 at zoom 19 with density 1, halves for each zoom level below that, and is
        // multiplied by density: zoom 12 at density 2 gives 2 / 2^7 = 2/128.
        assertEquals(1.0, scaleForZoom(19.0, 1f), 0.0)
        assertEquals(2.0 / 128, scaleForZoom(12.0, 2f), 1e-15)
        val state = newTileMapState(GeoPoint(0.0, 0.0), 19.0, 1f)
        // A 1 km radius at scale 1 on the equator spans 6,698 px; at 60° the ground shrinks by half.
        assertEquals(6698.3, areaDiameterDp(state, 1000, 0.0, 1f).value.toDouble(), 0.1)
        // The 6 698 figure is 2 000 m at about 0.2986 m per pixel on the equator at scale 1. At
        // 60° the Mercator stretch doubles the pixel count, and dividing by density 2 brings the
        // dp value back to the equator's.
        assertEquals(6698.3, state.areaDiameterDp(1000, 60.0, 2f).value.toDouble(), 0.1)
        state.shutdown()
    }

    @Test
    fun distanceIsGreatCircleKilometres() {
        // One degree of latitude on a sphere of about 6 371 km radius is 111.195 km. At 60° a
        // degree of longitude is about half that, 55.597 km.
        assertEquals(111.195, GeoPoint(0.0, 0.0).distanceKmTo(GeoPoint(1.0, 0.0)), 1e-3)
        assertEquals(55.597, distanceKmTo(GeoPoint(60.0, 10.0), GeoPoint(60.0, 11.0)), 1e-3)
    }

    @Test
    fun tileUrlFollowsTheSettingElseRotatesTheOsmHosts() {
        // The URL template is read from a system property, so it is saved here and restored in
        // finally to keep it from leaking into other tests.
        val saved = System.getProperty(TILE_URL)
        try {
            System.clearProperty(TILE_URL)
            // With no setting, the host letter varies by tile: 12/5/7 uses a and 3/0/1 uses b.
            assertEquals("https://a.tile.openstreetmap.fr/hot/12/5/7.png", MapTiles.url(12, 5, 7))
            assertEquals("https://b.tile.openstreetmap.fr/hot/3/0/1.png", MapTiles.url(3, 0, 1))
            // The {z}, {x} and {y} placeholders in the setting are replaced with the tile numbers.
            System.setProperty(TILE_URL, "http://127.0.0.1:9/tiles/{z}/{x}/{y}.png")
            assertEquals("http://127.0.0.1:9/tiles/12/5/7.png", MapTiles.url(12, 5, 7))
        } finally {
            if (saved == null) System.clearProperty(TILE_URL) else System.setProperty(TILE_URL, saved)
        }
    }

    @Test
    fun cachedTileTurnsStaleAfterThirtyDaysAndAHeaderOnlyFileIsAMiss() {
        val png = byteArrayOf(1, 2, 3)
        // A fresh write reads back with the same bytes and counts as fresh.
        TileDiskCache.write(7, 1, 2, png)
        val hit = TileDiskCache.read(7, 1, 2)!!
        assertArrayEquals(png, hit.png)
        assertTrue(hit.fresh && TileDiskCache.hasFresh(7, 1, 2))

        // Rewriting the file with a timestamp 31 days old makes the tile stale but still readable.
        // A file holding only the 8-byte header, and a tile with no file, both read as null.
        tile("osm-hot-v1", 7, 1, 2).writeBytes(savedAt(daysAgo = 31) + png)
        assertFalse(TileDiskCache.read(7, 1, 2)!!.fresh || TileDiskCache.hasFresh(7, 1, 2))
        tile("osm-hot-v1", 7, 1, 2).writeBytes(savedAt(daysAgo = 0))
        assertNull(TileDiskCache.read(7, 1, 2))
        assertNull(TileDiskCache.read(7, 9, 9))
    }

    @Test
    fun trimDropsOtherVersionsAndEvictsOldestTilesDownTo80MiB() {
        // A tile under another version directory is removed by trim whatever its age.
        val other = tile("osm-hot-v0", 9, 1, 1).apply { writeBytes(savedAt(0)) }
        // 3 × 45 MiB is over the 100 MiB cap; the two oldest go to get under 80 MiB.
        val tiles = listOf(3, 2, 1).map { age ->
            tile("osm-hot-v1", 9, 1, age).apply {
                // setLength extends each file to 45 MiB after its header, so the test never writes
                // that much data itself.
                RandomAccessFile(this, "rw").use { it.write(savedAt(age)); it.setLength(45L shl 20) }
            }
        }
        TileDiskCache.trim()
        assertFalse(other.exists())
        // The files were made 3, 2 and 1 days old; the 3- and 2-day tiles go, leaving 45 MiB.
        assertEquals(listOf(false, false, true), tiles.map { it.exists() })
        tiles.forEach { it.delete() }
    }

    private fun tile(version: String, z: Int, x: Int, y: Int): File {
        // The cache keeps the directory it resolved first, so the test asks it rather than the app.
        val base = TileDiskCache::class.java.getDeclaredMethod("getBase")
            .apply { isAccessible = true }.invoke(TileDiskCache) as Path
        // Tiles live under base/version/z/x/y.t; mkdirs creates the parents so the later writes
        // can succeed.
        return File(base.toString(), "$version/$z/$x/$y.t").apply { parentFile!!.mkdirs() }
    }

    private fun savedAt(daysAgo: Int): ByteArray =
        ByteBuffer.allocate(8).putLong(System.currentTimeMillis() - daysAgo * 86_400_000L).array()

    private companion object {
        // Name of the system property that overrides the tile URL template.
        const val TILE_URL = "belvirio.tileUrl"
    }
}
