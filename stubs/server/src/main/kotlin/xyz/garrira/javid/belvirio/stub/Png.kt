// Stand-in for the app's backend (not the real server): plain placeholder PNGs for media and map tiles.
package xyz.garrira.javid.belvirio.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** Writes RGB PNG images; no image library needed. */
object Png {
    /** A [size]² image in a colour taken from [key], with a lighter frame; [grid] draws tile lines. */
    fun placeholder(key: String, size: Int, grid: Boolean = false): ByteArray {
        val h = key.hashCode()
        val fill = if (grid) intArrayOf(0xF2, 0xEF, 0xE9) else
            intArrayOf(0x60 + (h and 0x7F), 0x60 + (h shr 8 and 0x7F), 0x60 + (h shr 16 and 0x7F))
        val line = if (grid) intArrayOf(0xD8, 0xD3, 0xC8) else fill.map { (it + 0xFF) / 2 }.toIntArray()
        return encode(size, size) { x, y ->
            val edge = if (grid) x % 64 == 0 || y % 64 == 0 else minOf(x, y, size - 1 - x, size - 1 - y) < size / 16
            if (edge) line else fill
        }
    }

    private fun encode(width: Int, height: Int, pixel: (Int, Int) -> IntArray): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            for (y in 0 until height) {
                z.write(0) // filter: none
                for (x in 0 until width) pixel(x, y).forEach { z.write(it) }
            }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) }
        }
        chunk(data, "IHDR", header.toByteArray())
        chunk(data, "IDAT", raw.toByteArray())
        chunk(data, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: DataOutputStream, type: String, body: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        out.writeInt(body.size)
        out.write(typeBytes)
        out.write(body)
        out.writeInt(CRC32().apply { update(typeBytes); update(body) }.value.toInt())
    }
}
