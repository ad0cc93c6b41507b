/*
 * Shows a full-screen dialog where the user drags and pinches a bitmap beneath a fixed circular
 * mask, then cuts the chosen square out of the source bytes. Zoom and pan live in remembered
 * states that the gesture handler writes and the canvas reads, so each gesture redraws the image.
 * Pan is kept as a fraction of the crop side, so drawing, clamping and the final window all share
 * one unit regardless of screen pixels. On confirm, cropWindow turns zoom and pan into a
 * normalized rectangle, which is handed with source to cropImageBytes in a coroutine; onCropped
 * and then onDismiss run only if that call returns. A saving flag blocks dismissal and repeated
 * taps until the coroutine ends.
 */
package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The bitmap is used for display, clamping and the crop window, and source is passed on to
 * cropImageBytes, so the two are expected to hold the same picture.
 */
@Composable
fun ImageCropperDialog(
    source: ByteArray,
    bitmap: ImageBitmap,
    onDismiss: () -> Unit,
    onCropped: (ByteArray) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // True from the confirm tap until the crop coroutine finishes; it disables closing, the close
    // button and the confirm button.
    val saving = remember { mutableStateOf(false) }
    // Zoom 1 means the bitmap's shorter side exactly fills the crop square; the gesture handler
    // never lets it drop below that.
    val zoom = remember { mutableStateOf(1f) }
    // Pan is stored as a fraction of the crop circle's diameter
    val pan = remember { mutableStateOf(Offset.Zero) }

    // Back or outside taps are ignored while saving, so the dialog cannot close partway through a
    // crop.
    Dialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.95f))) {
            // Leaves 200dp of height for the title row and bottom controls plus a 48dp margin; on
            // a 400x800dp screen, min(400, 600) - 48 gives a 352dp square.
            val side = (minOf(maxWidth, maxHeight - 200.dp) - 48.dp).coerceIn(120.dp, 560.dp)
            // The handler reads zoom and pan through their state objects, so it only needs
            // rebuilding when the bitmap changes, not on every gesture.
            val gesture = remember(bitmap) {
                PointerInputEventHandler {
                    detectTransformGestures { _, panChange, zoomChange, _ ->
                        val crop = min(size.width, size.height).toFloat()
                        // Kept at 1 or more, so the image always covers the crop circle.
                        val newZoom = (zoom.value * zoomChange).coerceAtLeast(1f)
                        zoom.value = newZoom
                        // Dividing by crop turns the pixel drag into crop-side fractions, and
                        // clamping with the new zoom pulls pan back in when zooming out shrinks
                        // the allowed range.
                        pan.value = clampPan(pan.value + panChange / crop, bitmap, newZoom)
                    }
                }
            }
            Box(modifier = Modifier.align(Alignment.Center).size(side).clipToBounds().pointerInput(bitmap, gesture)) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val crop = size.minDimension
                    // This is the cover scale: for a 200x100 bitmap in a 300px square, max(1.5, 3)
                    // = 3, so the image is drawn at 600x300 at zoom 1.
                    val scale = max(crop / bitmap.width, crop / bitmap.height) * zoom.value
                    val w = bitmap.width * scale
                    val h = bitmap.height * scale
                    // Centers the scaled image, then shifts it by pan times crop; with the 600x300
                    // example and pan.x = 0.5, x = 150 - 300 + 150 = 0, so the left image edge
                    // meets the left crop edge.
                    val dst = IntOffset((center.x - w / 2f + pan.value.x * crop).roundToInt(), (center.y - h / 2f + pan.value.y * crop).roundToInt())
                    drawImage(image = bitmap, srcOffset = IntOffset.Zero, srcSize = IntSize(bitmap.width, bitmap.height), dstOffset = dst, dstSize = IntSize(w.roundToInt(), h.roundToInt()))
                    // Darken everything outside the circular crop area
                    val mask = Path().apply {
                        addRect(Rect(Offset.Zero, size))
                        addOval(Rect(center, crop / 2f))
                        // Even-odd filling of the rectangle plus the circle leaves the circle
                        // unfilled, so only the area outside it is darkened.
                        fillType = PathFillType.EvenOdd
                    }
                    drawPath(mask, Color.Black.copy(alpha = 0.6f))
                    drawCircle(Color.White.copy(alpha = 0.9f), crop / 2f, center, style = Stroke(2f))
                }
            }
            Row(
                modifier = Modifier.widthIn(max = 480.dp).align(Alignment.TopCenter).statusBarsPadding().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss, enabled = !saving.value) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                }
                Text("برش عکس پروفایل", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            Column(
                modifier = Modifier.widthIn(max = 480.dp).align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("برای جابه\u200cجایی بکشید، برای بزرگ\u200cنمایی دو انگشت را باز کنید", color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(16.dp))
                // The early return and the flag set before launching guard against a second tap
                // landing before recomposition disables the button.
                Button(
                    onClick = {
                        if (saving.value) return@Button
                        saving.value = true
                        val rect = cropWindow(bitmap, zoom.value, pan.value)
                        scope.launch {
                            // The dialog closes only after onCropped returns; if cropImageBytes
                            // throws, finally still clears saving so the controls come back.
                            try {
                                onCropped(cropImageBytes(source, rect))
                                onDismiss()
                            } finally {
                                saving.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !saving.value,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    if (saving.value) CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp) else Text("تایید و برش", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Keeps the image covering the crop area; pan and bounds are fractions of the crop side
private fun clampPan(candidate: Offset, bitmap: ImageBitmap, zoom: Float): Offset {
    // Gives the bitmap size in crop-side units, matching the canvas scale with crop = 1; a 200x100
    // bitmap at zoom 1 measures 2 by 1.
    val scale = max(1f / bitmap.width, 1f / bitmap.height) * zoom
    // Half the overhang past the crop square on each side; in that example maxX = 0.5 and maxY =
    // 0, so only horizontal panning is allowed.
    val maxX = max(0f, (bitmap.width * scale - 1f) / 2f)
    val maxY = max(0f, (bitmap.height * scale - 1f) / 2f)
    return Offset(candidate.x.coerceIn(-maxX, maxX), candidate.y.coerceIn(-maxY, maxY))
}

// Returns the crop square as normalized [x, y, width, height] of the source image
private fun cropWindow(bitmap: ImageBitmap, zoom: Float, pan: Offset): FloatArray {
    val w = bitmap.width.toFloat()
    val h = bitmap.height.toFloat()
    // One crop side covers min(w, h) / zoom source pixels, the same square the canvas shows inside
    // the circle.
    val side = min(w, h) / zoom
    // Panning right reveals more of the left part, hence the subtraction; for 200x100 at zoom 1
    // and pan.x = 0.5, side = 100 and left = 50 - 50 = 0.
    val left = ((w - side) / 2f) - (pan.x * side)
    val top = ((h - side) / 2f) - (pan.y * side)
    val x = (left / w).coerceIn(0f, 1f)
    val y = (top / h).coerceIn(0f, 1f)
    // The size fractions are capped by the remaining room after x and y, so the window never
    // extends past the image edge; pan.x = -0.5 in that example gives x = 0.5 and width 0.5.
    return floatArrayOf(x, y, (side / w).coerceIn(0f, 1f - x), (side / h).coerceIn(0f, 1f - y))
}
