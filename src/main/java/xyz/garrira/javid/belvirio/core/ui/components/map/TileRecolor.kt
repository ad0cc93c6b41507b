package xyz.garrira.javid.belvirio.core.ui.components.map

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Recolours palette-based PNG map tiles by rewriting their PLTE chunk.
 *
 * Each palette entry is mapped through a luminance curve and blended towards a per-hue target
 * colour, weighted by the entry's saturation. Anything that is not a PNG, or has no PLTE chunk
 * before its image data, is returned unchanged.
 */
object TileRecolor {

    /**
     * Standard 8-byte PNG file signature; -0x77 is 0x89 written as a signed byte.
     */
    private val PNG_SIGNATURE =
        byteArrayOf(-0x77, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /**
     * Piecewise-linear output luminance curve: input luminance --> output brightness.
     * Inputs above the last stop map to 255.
     */
    private val CURVE = arrayOf(
        0f to 40f,
        82f to 62f,
        150f to 140f,
        200f to 210f,
        215f to 222f,
        230f to 229f,
        244f to 234f,
        247f to 236f,
        249f to 249f,
        252f to 255f,
        255f to 255f,
    )

    private fun curve(l: Float): Float {
        for (i in 1 until CURVE.size) {
            val (x0, y0) = CURVE[i - 1]
            val (x1, y1) = CURVE[i]
            // Linear interpolation between neighbouring stops, e.g. l = 100 lies between 82→62 and
            // 150→140, giving 62 + 78 * 18 / 68 ≈ 82.6.
            if (l <= x1) return y0 + (y1 - y0) * (l - x0) / (x1 - x0)
        }
        return 255f
    }

    /** Target colour for a hue in degrees (0..360). */
    private fun target(hue: Float): Triple<Float, Float, Float> = when {
        hue >= 255f && hue < 315f -> Triple(244f, 182f, 160f)
        hue < 20f || hue >= 330f -> Triple(249f, 206f, 186f)
        hue < 70f -> Triple(255f, 255f, 255f)
        hue < 170f -> Triple(178f, 222f, 186f)
        else -> Triple(168f, 210f, 226f)
    }

    fun recolor(png: ByteArray): ByteArray {
        if (png.size < 8 || !png.copyOfRange(0, 8).contentEquals(PNG_SIGNATURE)) return png
        var pos = 8
        // A chunk is length, type, data and CRC, so at least 12 bytes must remain.
        while (pos + 12 <= png.size) {
            val length = readInt(png, pos)
            val type = pos + 4
            val end = type + 4 + length + 4
            // Lengths of 2^31 or more read as negative; such files are returned unchanged.
            if (length < 0 || end > png.size) return png
            if (png[type] == 'P'.code.toByte() && png[type + 1] == 'L'.code.toByte() &&
                png[type + 2] == 'T'.code.toByte() && png[type + 3] == 'E'.code.toByte()
            ) {
                // The input array is never modified; only this copy is rewritten.
                val out = png.copyOf()
                var i = type + 4
                val rgbEnd = type + 4 + length
                // Trailing bytes that do not form a full RGB triple are left as they are.
                while (i + 2 < rgbEnd) {
                    val rgb = ((png[i].toInt() and 0xFF) shl 16) or
                        ((png[i + 1].toInt() and 0xFF) shl 8) or
                        (png[i + 2].toInt() and 0xFF)
                    val v = remap(rgb)
                    out[i] = (v ushr 16).toByte()
                    out[i + 1] = (v ushr 8).toByte()
                    out[i + 2] = v.toByte()
                    i += 3
                }
                // The chunk CRC covers the type and data but not the length field.
                writeInt(out, end - 4, crc32(out, type, 4 + length))
                return out
            }
            // PLTE always precedes IDAT; stop scanning
            if (png[type] == 'I'.code.toByte() && png[type + 1] == 'D'.code.toByte()) return png
            pos = end
        }
        return png
    }

    private fun remap(rgb: Int): Int {
        val r = (rgb ushr 16) and 0xFF
        val g = (rgb ushr 8) and 0xFF
        val b = rgb and 0xFF

        val l = luminance(r, g, b)
        val base = curve(l)
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        val saturation = (mx - mn) / 255f
        val hue = hueDegrees(r, g, b, mx, mn)
        // Saturation threshold and ramp width before the target tint takes over.
        val (threshold, span) = if (hue >= 240f && hue < 320f) 0.03f to 0.05f else 0.06f to 0.18f
        val weight = ((saturation - threshold) / span).coerceIn(0f, 1f)
        val (tr, tg, tb) = target(hue)
        // Dark entries get a dimmed tint.
        val dim = if (l >= 130f) 1f else max(0.3f, l / 130f)

        fun mix(grey: Float, tint: Float): Int =
            (grey * (1 - weight) + tint * dim * weight).roundToInt().coerceIn(0, 255)

        // Untinted greys come out as (base, base + 1, base - 1), a slight green-over-blue offset.
        return (mix(base, tr) shl 16) or
            (mix(base + 1f, tg) shl 8) or
            mix(base - 1f, tb)
    }

    private fun luminance(r: Int, g: Int, b: Int): Float =
        0.2126f * r + 0.7152f * g + 0.0722f * b

    private fun hueDegrees(r: Int, g: Int, b: Int, mx: Int, mn: Int): Float {
        // Greys have no hue; their saturation is 0, so the weight is 0 anyway.
        if (mx == mn) return 0f
        val d = (mx - mn).toFloat()
        val h = when (mx) {
            // Negative values are shifted by a full turn so the hue stays within 0..360.
            r -> ((g - b) / d).let { if (it < 0) it + 6 else it }
            g -> (b - r) / d + 2
            else -> (r - g) / d + 4
        }
        return 60f * h
    }

    private fun readInt(a: ByteArray, at: Int): Int =
        (((a[at].toInt() and 0xFF) shl 24) or
            ((a[at + 1].toInt() and 0xFF) shl 16) or
            ((a[at + 2].toInt() and 0xFF) shl 8) or
            (a[at + 3].toInt() and 0xFF))

    private fun writeInt(a: ByteArray, at: Int, v: Int) {
        a[at] = (v ushr 24).toByte()
        a[at + 1] = (v ushr 16).toByte()
        a[at + 2] = (v ushr 8).toByte()
        a[at + 3] = v.toByte()
    }

    // Standard PNG chunk CRC-32 (polynomial 0xEDB88320), table built once at class init.
    private val CRC_TABLE: IntArray = IntArray(256) { i ->
        var c = i
        repeat(8) { c = if (c and 1 != 0) (0xEDB88320.toInt() xor (c ushr 1)) else (c ushr 1) }
        c
    }

    private fun crc32(a: ByteArray, from: Int, len: Int): Int {
        var c = -1
        val to = from + len
        for (i in from until to) c = CRC_TABLE[(c xor a[i].toInt()) and 0xFF] xor (c ushr 8)
        return c.inv()
    }
}
