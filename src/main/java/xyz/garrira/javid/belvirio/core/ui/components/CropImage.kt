package xyz.garrira.javid.belvirio.core.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cuts [rect] (normalised [x, y, width, height] of the image in [source]) out of the image and
 * returns it as JPEG bytes. Throws when [source] is not an image.
 */
suspend fun cropImageBytes(source: ByteArray, rect: FloatArray): ByteArray = withContext(Dispatchers.Default) {
    val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size)
        ?: throw IllegalArgumentException("not an image")
    val x = (rect[0] * bitmap.width).toInt().coerceIn(0, bitmap.width - 1)
    val y = (rect[1] * bitmap.height).toInt().coerceIn(0, bitmap.height - 1)
    val w = (rect[2] * bitmap.width).toInt().coerceIn(1, bitmap.width - x)
    val h = (rect[3] * bitmap.height).toInt().coerceIn(1, bitmap.height - y)
    val cropped = Bitmap.createBitmap(bitmap, x, y, w, h)
    ByteArrayOutputStream().use { out ->
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.toByteArray()
    }
}
