/*
 * Lets the user attach a receipt image as raw bytes and shows its upload state, while the caller
 * owns both the bytes and the progress value. ReceiptPicker passes picked bytes up through onPick
 * and requests clearing through onRemove. It switches between EmptyReceipt and ReceiptPreview
 * based only on whether receipt is null. ReceiptPreview decodes the bytes and, while progress is
 * non-null, darkens them with a scrim and shows a progress ring; otherwise it shows remove and
 * change buttons. Nothing about the receipt is stored here, so the preview appears only once the
 * caller feeds the picked bytes back in as receipt.
 */
package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.core.utils.rememberImagePicker
import xyz.garrira.javid.belvirio.core.utils.toImageBitmapOrNull
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/**
 * Booking receipt picker.
 *
 * Empty state: a tappable tile with a dashed border that opens the image picker.
 *
 * Filled state: the picked image ([Radius.md], [ContentScale.Crop]) with a
 * determinate [CircularProgressIndicator] + "در حال ارسال رسید" overlay while
 * [progress] is non-null, otherwise remove and change controls.
 */
@Composable
fun ReceiptPicker(
    receipt: ByteArray?,
    onPick: (ByteArray) -> Unit,
    onRemove: () -> Unit,
    /** 0f..1f determinate upload progress while uploading, else null. */
    progress: Float?,
    modifier: Modifier = Modifier,
) {
    // Read once here so that both the pick callback and the remove handler below can trigger
    // feedback from outside composition.
    val haptics = LocalHapticFeedback.current
    // The picker returns the chosen image as bytes; feedback fires first, then the bytes go to the
    // caller unchanged.
    val launcher = rememberImagePicker { bytes ->
        haptics.performHapticFeedback(HapticFeedbackType.Confirm)
        onPick(bytes)
    }
    // Captured by the change handler below, which is rebuilt with the current value on each
    // recomposition.
    val isUploading = progress != null

    // The entering content springs in from 92% scale with a bouncy damping ratio of 0.5. The
    // outgoing content shrinks to 96% and fades out in 120 ms, so the exit finishes well before
    // the enter settles.
    AnimatedContent(
        targetState = receipt,
        modifier = modifier.fillMaxWidth(),
        transitionSpec = {
            (scaleIn(
                animationSpec = spring(
                    dampingRatio = 0.5f,
                    stiffness = 400f,
                ),
                initialScale = 0.92f,
            ) + fadeIn()) togetherWith
                (scaleOut(targetScale = 0.96f) + fadeOut(animationSpec = tween(120)))
        },
        label = "receipt",
        // Key on presence so only empty↔filled changes run the transition,
        // not every newly picked image.
        contentKey = { it != null },
    ) { picked ->
        if (picked == null) {
            // Launching does not change receipt here; it stays null until the caller reacts to
            // onPick.
            EmptyReceipt(onClick = { launcher.launch() })
        } else {
            // Change is also gated on isUploading because the corner buttons stay on screen, and
            // can still be tapped, while they fade out after an upload starts.
            ReceiptPreview(
                receipt = picked,
                uploadProgress = progress,
                onChange = { if (!isUploading) launcher.launch() },
                onRemove = {
                    haptics.performHapticFeedback(HapticFeedbackType.ToggleOff)
                    onRemove()
                },
            )
        }
    }
}

/**
 * Tappable placeholder with a dashed outline; it only forwards the click and holds no state of its
 * own.
 */
@Composable
private fun EmptyReceipt(onClick: () -> Unit) {
    // Remembered so the same interaction stream survives recomposition and is shared between the
    // Surface and pressScale.
    val source = remember { MutableInteractionSource() }
    val dashColor = MaterialTheme.colorScheme.outline
    val radius = Radius.md
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .pressScale(source, 0.98f)
            // Dashed rounded border drawn over the content.
            .drawWithContent {
                // Content is drawn first and the outline second, so the dashes sit on top of the
                // surface fill instead of being covered by it.
                drawContent()
                // The corner radius is a fixed 12 dp converted to pixels. The dash pattern is 10
                // px on and 8 px off in raw pixels, so dash length does not scale with density
                // while the 1 dp stroke width does.
                drawRoundRect(
                    color = dashColor,
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
                    ),
                )
            },
        shape = radius,
        color = MaterialTheme.colorScheme.surface,
        interactionSource = source,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(Space.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
        ) {
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "عکس رسید را اینجا انتخاب کنید",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Shows the decoded receipt in a 180 dp tall box, with the upload overlay or the edit controls
 * layered on top depending on uploadProgress.
 */
@Composable
private fun ReceiptPreview(
    receipt: ByteArray,
    uploadProgress: Float?,
    onChange: () -> Unit,
    onRemove: () -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current
    // Decoded once per byte array; null when the bytes can't be decoded.
    val image = remember(receipt) { receipt.toImageBitmapOrNull() }
    // When uploadProgress goes back to null, the arc target below drops to 0f, so the ring
    // animates back toward zero while the overlay fades out.
    val isUploading = uploadProgress != null
    // Scrim over the preview only while uploading.
    val scrimAlpha = animateFloatAsState(
        targetValue = if (isUploading) 0.5f else 0f,
        label = "receiptScrim",
    )
    // Animates the determinate upload arc between progress updates; instant
    // under reduced motion.
    val progress by animateFloatAsState(
        targetValue = uploadProgress ?: 0f,
        animationSpec = if (reducedMotion) {
            // A zero-length tween makes the arc jump straight to each reported value.
            tween(durationMillis = 0)
        } else {
            spring(stiffness = 200f)
        },
        label = "receiptProgress",
    )
    // The clip uses the same Radius.md shape, so the image and the scrim are both cut to the
    // rounded corners. The description is set on the box, so it is announced even when the bytes
    // fail to decode.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(Radius.md)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .semantics { contentDescription = "عکس رسید" },
        contentAlignment = Alignment.TopStart,
    ) {
        // Undecodable bytes leave only the container background showing, while the controls still
        // allow removing or changing the receipt.
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // This layer is always composed; at alpha 0 it draws nothing visible, and the animated
        // alpha eases the darkening between 0 and 0.5.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = scrimAlpha.value)))

        // Centered upload progress: determinate ring + label, visible only
        // while the caller reports upload progress.
        AnimatedVisibility(
            visible = isUploading,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn() + scaleIn(initialScale = 0.8f),
            exit = fadeOut(),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Space.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // For an animated value of 0.437, 43.7 is truncated to 43 before digit conversion,
                // so the label reads 43 followed by the percent sign and shows 100 only when
                // progress reaches exactly 1f.
                Box(contentAlignment = Alignment.Center) {
                    // The progress is passed as a lambda, so the animated value is read inside the
                    // indicator rather than at this call site.
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(56.dp),
                        color = Color.White,
                        strokeWidth = 4.dp,
                        trackColor = Color.White.copy(alpha = 0.25f),
                    )
                    // Percentage readout inside the ring, eased with the arc.
                    Text(
                        text = "${(progress * 100).toInt().toPersianDigits()}٪",
                        style = MaterialTheme.typography.labelMedium,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Static caption under the ring; it does not change with progress.
                Text(
                    text = "در حال ارسال رسید",
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White,
                )
            }
        }

        // Corner controls: hidden while uploading.
        AnimatedVisibility(
            visible = !isUploading,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Space.sm insets the two buttons from the edges of the preview.
            Box(modifier = Modifier.fillMaxSize().padding(Space.sm)) {
                // A 32 dp circular remove button in the top end corner; it calls the wrapped
                // onRemove from ReceiptPicker, which plays feedback before clearing.
                Surface(
                    onClick = onRemove,
                    modifier = Modifier.align(Alignment.TopEnd).size(32.dp),
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.55f),
                    contentColor = Color.White,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = "حذف عکس",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
                // Change button in the bottom start corner; in a right-to-left layout, Start and
                // End swap sides.
                Surface(
                    onClick = onChange,
                    modifier = Modifier.align(Alignment.BottomStart),
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.55f),
                    contentColor = Color.White,
                ) {
                    Box(
                        modifier = Modifier.padding(horizontal = Space.sm, vertical = Space.xs),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = "تغییر", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}
