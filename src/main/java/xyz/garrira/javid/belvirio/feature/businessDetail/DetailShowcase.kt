/*
 * Renders the showcase and review parts of the business detail screen. These are portfolio and
 * certificate carousels that open a full-screen image viewer, the reviews card with its rating
 * histogram and per-review menus, and the dialogs for writing, deleting and reporting a review.
 * Each carousel keeps the index of the viewed image in its own MutableState: a tile sets it,
 * ImageViewer reads it, and closing sets it back to null. mediaUrl turns relative media paths into
 * absolute URLs before loading. The dialogs hold edits in local remembered state and hand only the
 * final values to the caller's callbacks.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Star
import xyz.garrira.javid.belvirio.core.utils.AppConfig
import xyz.garrira.javid.belvirio.core.utils.DateTimeUtils
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.CertificateDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.MyReviewDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.PortfolioItemDto
import xyz.garrira.javid.belvirio.data.remoteDataSource.social.model.ReviewDto
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/** Lambdas of this file's dialogs and menus (icons and labels). */
private typealias S = ComposableSingletonsDetailShowcaseKt

/** Absolute URL of a media path: paths from the server are relative to [AppConfig.baseUrl]. */
fun mediaUrl(path: String): String = if (path.startsWith("http")) path else AppConfig.baseUrl + path

/** The portfolio carousel; a tile opens its image full screen. */
@Composable
fun PortfolioSection(items: List<PortfolioItemDto>, index: Int) {
    // Null means no image is open; an Int is the index into items of the image shown full screen.
    val viewing = remember { mutableStateOf<Int?>(null) }
    GroupCard("نمونه کارها", index, flushContent = {
        LazyRow(contentPadding = bleedPadding, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            // The lambda handed over reads each item's id as its key, so ids must be distinct, as
            // LazyRow keys must be unique.
            items(
                items.size,
                key = PortfolioKeyLambda({ _, item -> (item as PortfolioItemDto).id }, items),
                contentType = PortfolioContentTypeLambda(items),
            ) { i -> PortfolioItemContent(items, viewing)(this, i) }
        }
    })
    // The viewer sits outside the card, and its lambda maps the viewed index to the image path and
    // its caption.
    ImageViewer(viewing) { i -> items[i].image to items[i].caption }
}

/** The certificates carousel; a tile opens the certificate's image full screen. */
@Composable
fun CertificatesSection(items: List<CertificateDto>, index: Int) {
    val viewing = remember { mutableStateOf<Int?>(null) }
    GroupCard("مدارک و گواهی‌ها", index, flushContent = {
        LazyRow(contentPadding = bleedPadding, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            items(
                items.size,
                key = CertificatesKeyLambda({ _, item -> (item as CertificateDto).id }, items),
                contentType = CertificatesContentTypeLambda(items),
            ) { i -> CertificateItemContent(items, viewing)(this, i) }
        }
    })
    // Certificates reuse the viewer with the full image and the title as caption, even where the
    // tile showed a thumbnail.
    ImageViewer(viewing) { i -> items[i].image to items[i].title }
}

/**
 * An image tile cropped to fill its box, with an optional one-line caption on a dark strip at the
 * bottom. imageUrl is loaded as given, without passing through mediaUrl.
 */
@Composable
fun ShowcaseTile(imageUrl: String, caption: String?, modifier: Modifier, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the grey placeholder and the touch
    // ripple follow the rounded corners.
    Box(modifier.clip(Radius.md).background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onClick)) {
        AsyncImage(imageUrl, caption, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // A null, empty or blank caption draws no strip at all.
        if (!caption.isNullOrBlank()) {
            // The 45% black backing under the white text keeps it readable on light images.
            Text(
                caption,
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = Space.sm, vertical = Space.xs),
            )
        }
    }
}

/** A certificate: its image, title, and issuer with year. */
@Composable
fun CertificateTile(certificate: CertificateDto, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier.width(160.dp).clickable(onClick = onClick)) {
        // The small tile prefers the thumbnail and falls back to the full image when the thumbnail
        // is null.
        AsyncImage(
            mediaUrl(certificate.thumbnail ?: certificate.image),
            certificate.title,
            Modifier.fillMaxWidth().height(112.dp).clip(Radius.md).background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(Space.xs))
        Text(certificate.title, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Only the parts present are joined. Issuer and year give "issuer · year" with the year in
        // Persian digits, one alone shows without a separator, and neither gives an empty string,
        // which hides the line.
        val issued = listOfNotNull(certificate.issuer, certificate.year?.toPersianDigits()).joinToString(" · ")
        if (issued.isNotEmpty()) {
            Text(issued, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Full-screen image of the item at `viewing`; closing clears it. */
@Composable
private fun ImageViewer(viewing: MutableState<Int?>, item: (Int) -> Pair<String, String?>) {
    // Returning early when nothing is viewed keeps the dialog out of composition. Setting the
    // state back to null on dismiss removes it on the next recomposition.
    val i = viewing.value ?: return
    // The index must still be valid for the current list, since the callers' lambdas index items
    // directly.
    val (image, caption) = item(i)
    // usePlatformDefaultWidth = false lets the black box fill the whole screen width instead of
    // the platform's dialog width.
    Dialog(onDismissRequest = { viewing.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Fit, unlike the tiles' Crop, shows the whole image, with the black background
            // filling the spare space.
            AsyncImage(mediaUrl(image), caption, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            // The close button and a back press or outside dismiss clear the same state.
            IconButton(onClick = { viewing.value = null }, modifier = Modifier.align(Alignment.TopEnd).padding(Space.sm)) {
                S.closeViewerIcon()
            }
        }
    }
}

// ─── Reviews ────────────────────────────────────────────────────────────────

/** Summary, my review, the list with a report menu per review, and "more". */
@Composable
fun ReviewsSection(
    social: BusinessSocialState,
    cardIndex: Int,
    onWriteReview: () -> Unit,
    onMoreReviews: () -> Unit,
    onReportReview: (ReviewDto) -> Unit,
) {
    // With no summary the whole card is skipped, including the write button and the user's own
    // review.
    val summary = social.summary ?: return
    GroupCard("نظرها", cardIndex) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(formatRatingAverage(summary.avg), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(Space.sm))
            Column(Modifier.weight(1f)) {
                // avg is truncated, not rounded: 4.7 fills four stars, while the number beside
                // them still shows the average.
                Stars(summary.avg.toInt())
                Text("${summary.count.toPersianDigits()} نظر", style = MaterialTheme.typography.bodySmall)
            }
        }
        // Bars run from five stars down to one. The histogram is keyed by the star as a string,
        // and a missing key counts as zero.
        for (star in 5 downTo 1) {
            val n = summary.histogram[star.toString()] ?: 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(star.toPersianDigits(), style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(16.dp))
                Box(Modifier.weight(1f).height(6.dp).clip(Radius.sm).background(MaterialTheme.colorScheme.surfaceVariant)) {
                    // Each bar fills n / count of its track, so 3 five-star reviews out of 12 fill
                    // 0.25 of the width. With no reviews the share is 0 and no division happens.
                    val share = if (summary.count > 0) n.toFloat() / summary.count else 0f
                    Box(Modifier.fillMaxWidth(share).height(6.dp).background(MaterialTheme.colorScheme.primary))
                }
            }
        }
        Spacer(Modifier.height(Space.md))
        val mine = social.myReview
        // Without a review of their own the user gets a write button. With one, it is shown first,
        // with an edit entry that reuses onWriteReview.
        if (mine == null) {
            TextButton(onClick = onWriteReview) { Text("ثبت نظر") }
        } else {
            ReviewRow("نظر شما", mine.rating, mine.text, mine.updatedAt) {
                // it is the menu's close action; it is called before the callback, so the menu is
                // gone when the dialog opens.
                DropdownMenuItem(text = { S.editReviewLabel() }, onClick = { it(); onWriteReview() }, leadingIcon = S.editReviewIcon)
            }
        }
        // The user's own review is dropped from the list by id so it does not show twice.
        social.reviews.filter { it.id != mine?.id }.forEach { review ->
            ReviewRow(review.visitorName ?: "کاربر", review.rating, review.text, review.createdAt) {
                // Reviews without a visitor name show a generic user label. The report entry
                // closes the menu, then passes the review up.
                DropdownMenuItem(text = { S.reportReviewLabel() }, onClick = { it(); onReportReview(review) }, leadingIcon = S.reportReviewIcon)
            }
        }
        if (social.hasMoreReviews) {
            // The button is disabled while isLoadingMoreReviews is true, so taps do not fire
            // onMoreReviews again until loading ends.
            TextButton(onClick = onMoreReviews, enabled = !social.isLoadingMoreReviews) {
                Text(if (social.isLoadingMoreReviews) "در حال بارگذاری…" else "نظرهای بیشتر")
            }
        }
    }
}

/**
 * Draws a row of five stars, with the first rating ones filled amber. Given onPick, the stars grow
 * to 36 dp, become clickable and each get a spoken label. Without it they are 14 dp, silent and
 * for display only.
 */
@Composable
private fun Stars(rating: Int, onPick: ((Int) -> Unit)? = null) {
    Row {
        for (star in 1..5) {
            Icon(
                Lucide.Star,
                contentDescription = if (onPick != null) "${star.toPersianDigits()} ستاره" else null,
                tint = if (star <= rating) Color(0xFFF5A524) else MaterialTheme.colorScheme.outline,
                modifier = Modifier
                    .size(if (onPick != null) 36.dp else 14.dp)
                    .then(if (onPick != null) Modifier.clickable { onPick(star) } else Modifier),
            )
        }
    }
}

/** One review with its overflow menu; [menu] gets the action that closes the menu. */
@Composable
private fun ReviewRow(name: String, rating: Int, text: String?, date: String, menu: @Composable (close: () -> Unit) -> Unit) {
    // Each row keeps its own open flag, so only the tapped review's menu opens.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = Space.sm)) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(Space.sm))
                Stars(rating)
            }
            // Only a positive epoch time shows a date, as a Jalali date in Persian digits; any
            // other result hides the line.
            DateTimeUtils.parseIsoToEpochMillis(date).takeIf { it > 0 }?.let {
                Text(DateTimeUtils.getJalaliDate(it).toPersianDigits(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (!text.isNullOrBlank()) Text(text, style = MaterialTheme.typography.bodyMedium)
        }
        Box {
            IconButton(onClick = { open = true }, modifier = Modifier.size(32.dp)) { S.reviewMenuIcon() }
            // The menu content gets a lambda that closes the menu, so items can close it before
            // running their action.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) { menu { open = false } }
        }
    }
}

/** Write or edit my review: stars, optional text, and delete (with a confirm) for an existing one. */
@Composable
fun ReviewDialog(
    existing: MyReviewDto?,
    initialRating: Int,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (Int, String) -> Unit,
    onDelete: () -> Unit,
) {
    // A rating handed in (from the review prompt) wins over the stored one.
    var rating by remember { mutableStateOf(initialRating.takeIf { it in 1..5 } ?: existing?.rating ?: 0) }
    // remember has no keys, so rating and text are fixed at the dialog's first composition; later
    // changes to existing or initialRating do not reset them. For initialRating 0 and a stored
    // rating of 4, the dialog starts at 4. With neither, it starts at 0 and submit stays disabled
    // until a star is picked.
    var text by remember { mutableStateOf(existing?.text.orEmpty()) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Submit is enabled only for a rating of 1 to 5 while not saving, and the text goes out as
    // typed, untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSubmit(rating, text) }, enabled = rating in 1..5 && !isSaving) {
                Text(if (isSaving) "در حال ارسال…" else "ثبت نظر")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.reviewDialogCancelLabel) },
        title = { Text(if (existing == null) "نظر شما" else "ویرایش نظر") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Tapping a star sets the rating to that star's number.
                Stars(rating) { rating = it }
                Spacer(Modifier.height(Space.md))
                // An edit that would pass MAX_REVIEW_TEXT is dropped whole, so a long paste is
                // refused rather than cut.
                OutlinedTextField(
                    value = text,
                    onValueChange = { if (it.length <= MAX_REVIEW_TEXT) text = it },
                    label = S.reviewTextLabel,
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    shape = Radius.md,
                )
                // Delete is offered only for an existing review and is disabled while saving.
                if (existing != null) {
                    TextButton(onClick = { confirmDelete = true }, enabled = !isSaving, content = S.deleteMyReviewLabel)
                }
            }
        },
    )
    // The confirm dialog is drawn over the review dialog. Confirming clears the flag before
    // calling onDelete; cancelling only clears it.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }, content = S.confirmDeleteLabel) },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = S.deleteCancelLabel) },
            title = S.deleteReviewTitle,
            text = S.deleteReviewQuestion,
        )
    }
}

/** Report a review: a reason from [reviewReportReasons] and an optional detail. */
@Composable
fun ReviewReportDialog(isSubmitting: Boolean, onDismiss: () -> Unit, onSubmit: (String, String) -> Unit) {
    // The reason starts on the first pair's code. reviewReportReasons must not be empty, since
    // first() throws on an empty list.
    var reason by remember { mutableStateOf(reviewReportReasons.first().first) }
    var detail by remember { mutableStateOf("") }
    // The detail is trimmed on submit, so a detail of only spaces goes out empty, while the reason
    // always has a value.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSubmit(reason, detail.trim()) }, enabled = !isSubmitting) {
                Text(if (isSubmitting) "در حال ارسال…" else "ارسال گزارش")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.reportCancelLabel) },
        title = S.reportReviewTitle,
        text = {
            Column {
                // In each pair, the code is what onSubmit receives and the label is what is shown.
                for ((code, label) in reviewReportReasons) {
                    // The whole row is the selectable target with a radio role, so tapping the
                    // label selects it too.
                    Row(
                        Modifier.fillMaxWidth()
                            .selectable(selected = reason == code, role = Role.RadioButton, onClick = { reason = code })
                            .padding(vertical = Space.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the button takes no clicks of its own apart from its
                        // row.
                        RadioButton(selected = reason == code, onClick = null)
                        Spacer(Modifier.width(Space.sm))
                        Text(label, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // As with the review text, an edit past 500 characters is ignored rather than cut.
                OutlinedTextField(
                    value = detail,
                    onValueChange = { if (it.length <= 500) detail = it },
                    label = S.reportDetailLabel,
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    shape = Radius.md,
                )
            }
        },
    )
}
