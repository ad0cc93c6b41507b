package xyz.garrira.javid.belvirio.core.ui.components.map

import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import xyz.garrira.javid.belvirio.BelviRioApp

/**
 * Platform directory under which the tile cache is stored. The tile cache lives in the app's
 * cache directory, which Android may clear when storage is low.
 */
fun platformCacheDir(): String =
    BelviRioApp.appContext.cacheDir.absolutePath

/**
 * Persistent, size-bounded cache for map tile images.
 *
 * Layout (all stable, controlled strings — no user input in paths):
 *   {platformCacheDir}/map-tiles/osm-hot-v1/{z}/{x}/{y}.t
 *
 * Each .t file is `[savedAt epoch-millis, 8 bytes][PNG bytes]`.
 *
 * Freshness: tiles older than [MAX_AGE_MS] are returned as stale. Size: when the
 * store exceeds [MAX_BYTES], the oldest tiles are evicted down to [TARGET_BYTES].
 *
 * All operations swallow failures.
 */
object TileDiskCache {

    private const val VERSION = "osm-hot-v1"
    /**
     * 30 days: 30 × 86,400,000 ms = 2,592,000,000 ms.
     */
    private const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000
    private const val MAX_BYTES = 100L * 1024 * 1024
    /**
     * The 20 MiB gap between the cap and the target lets many writes land before another eviction
     * is needed.
     */
    private const val TARGET_BYTES = 80L * 1024 * 1024

    class Hit(val png: ByteArray, val fresh: Boolean)

    private val base: Path? by lazy {
        runCatching { Path(platformCacheDir(), "map-tiles") }.getOrNull()
    }

    private val root: Path? by lazy { base?.let { Path(it, VERSION) } }

    private fun file(z: Int, x: Int, y: Int): Path? =
        root?.let { Path(it, "$z", "$x", "$y.t") }

    private fun now(): Long = Clock.System.now().toEpochMilliseconds()

    /** Reads tile bytes if present. [Hit.fresh] is false if older than the max age. */
    fun read(z: Int, x: Int, y: Int): Hit? {
        return runCatching {
            val path = file(z, x, y) ?: return null
            if (!SystemFileSystem.exists(path)) return null
            val raw = SystemFileSystem.source(path).buffered().use { it.readByteArray() }
            // The file needs the 8-byte header plus at least one image byte. Anything shorter is
            // treated as a miss.
            if (raw.size <= 8) return null
            val savedAt = raw.readLong()
            Hit(raw.copyOfRange(8, raw.size), fresh = now() - savedAt < MAX_AGE_MS)
        }.getOrNull()
    }

    /** True if a cached tile exists and is still within the max age (reads only the 8-byte header). */
    fun hasFresh(z: Int, x: Int, y: Int): Boolean {
        return runCatching {
            val path = file(z, x, y) ?: return false
            if (!SystemFileSystem.exists(path)) return false
            // A file shorter than 8 bytes throws here, which yields false.
            val head = SystemFileSystem.source(path).buffered().use { it.readByteArray(8) }
            now() - head.readLong() < MAX_AGE_MS
        }.getOrDefault(false)
    }

    /** Writes [png] for (z,x,y). Safe no-op on failure. */
    fun write(z: Int, x: Int, y: Int, png: ByteArray) {
        runCatching {
            val path = file(z, x, y) ?: return
            // Without a parent directory nothing is written.
            path.parent?.let { SystemFileSystem.createDirectories(it, mustCreate = false) } ?: return
            // Atomic: write a temp sibling, then move over the target.
            val temp = Path(path.parent ?: return, "${path.name}.${Random.nextInt(Int.MAX_VALUE)}.tmp")
            SystemFileSystem.sink(temp).buffered().use { sink ->
                sink.write(now().toBytes())
                sink.write(png)
            }
            // Readers see either the previous file or the complete new one, never a partial write.
            SystemFileSystem.atomicMove(temp, path)
        }
    }

    /** Deletes other cache versions and evicts the oldest tiles when the store is oversized. Best-effort. */
    fun trim() {
        runCatching {
            val b = base ?: return
            if (!SystemFileSystem.exists(b)) return
            // Drop any cache version other than the current one.
            SystemFileSystem.list(b).forEach { entry ->
                if (entry.name != VERSION) deleteTree(entry)
            }
            val r = root ?: return
            if (!SystemFileSystem.exists(r)) return

            /** One cached tile file, for size-bounded eviction. */
            class Entry(val path: Path, val size: Long, val savedAt: Long)

            // Walk the v1 tree, collect files, adding up sizes.
            val files = ArrayList<Entry>()
            walk(r) { path ->
                val meta = SystemFileSystem.metadataOrNull(path) ?: return@walk
                /**
                 * An unreadable header counts as time 0, so that file sorts first for eviction.
                 */
                val savedAt = runCatching {
                    SystemFileSystem.source(path).buffered().use { it.readByteArray(8) }.readLong()
                }.getOrDefault(0L)
                files.add(Entry(path, meta.size, savedAt))
            }
            var total = files.sumOf { it.size }
            // Under the cap, nothing is deleted.
            if (total <= MAX_BYTES) return
            // Evict oldest-first down to TARGET_BYTES.
            for (entry in files.sortedBy { it.savedAt }) {
                if (total <= TARGET_BYTES) break
                SystemFileSystem.delete(entry.path, mustExist = false)
                total -= entry.size
            }
        }
    }

    private fun walk(dir: Path, onFile: (Path) -> Unit) {
        for (child in SystemFileSystem.list(dir)) {
            val meta = SystemFileSystem.metadataOrNull(child)
            // An entry whose metadata can't be read is passed on as a file, and trim then skips
            // it.
            if (meta != null && meta.isDirectory) walk(child, onFile) else onFile(child)
        }
    }

    private fun deleteTree(path: Path) {
        val meta = SystemFileSystem.metadataOrNull(path)
        // Children are removed first because a directory must be empty before it can be deleted.
        if (meta != null && meta.isDirectory) SystemFileSystem.list(path).forEach { deleteTree(it) }
        SystemFileSystem.delete(path, mustExist = false)
    }
}

/** Big-endian serialization for the 8-byte saved-at timestamp prefix. */
private fun Long.toBytes(): ByteArray = ByteArray(8) { i -> (this ushr (56 - i * 8)).toByte() }

private fun ByteArray.readLong(): Long {
    var v = 0L
    // Big-endian inverse of toBytes. Masking with 0xFF stops negative bytes from sign-extending.
    // For example, bytes 00 00 00 00 00 00 01 00 give 256.
    repeat(8) { i -> v = (v shl 8) or (this[i].toLong() and 0xFF) }
    return v
}
