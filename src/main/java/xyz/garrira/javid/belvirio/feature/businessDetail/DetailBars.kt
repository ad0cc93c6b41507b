/*
 * Builds the chrome around a business detail screen: a top bar with a back button, a fading title
 * and an optional divider, a bottom action bar pinned inside a BoxScope, a loading skeleton and a
 * report dialog. StickyActionBar passes the same canBook flag to its click handler and to
 * bookLabel, so the button text always matches what a tap does. DetailShimmer reuses TopBar with a
 * null title, so the placeholder keeps the real bar's height and insets. ReportDialog keeps the
 * chosen reason and the typed details as its own state and only hands them out through onSubmit.
 * The caller controls isSubmitting and closing the dialog.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.core.location.rememberDirections
import xyz.garrira.javid.belvirio.core.ui.components.ShimmerBox
import xyz.garrira.javid.belvirio.core.utils.openPhoneDial
import xyz.garrira.javid.belvirio.domain.model.business.Business
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.canBookOnline
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/**
 * The title Text keeps its weight(1f) slot even when it is empty, so the actions stay in the same
 * place whether or not a title is shown.
 */
@Composable
fun TopBar(
    title: String?,
    showDivider: Boolean,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Status-bar inset padding pushes the row below the system bar, while the background colour is
    // still drawn behind the inset area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            modifier = Modifier
                .height(pinnedBarHeight)
                .padding(horizontal = Space.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "بازگشت")
            }
            // عنوانِ موقتی، با fade.
            val titleAlpha by animateFloatAsState(
                targetValue = if (title != null) 1f else 0f,
                label = "topBarTitle",
            )
            Text(
                text = title.orEmpty(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).graphicsLayer { alpha = titleAlpha },
            )
            actions()
        }
        // When there is no divider, a 1dp Spacer fills the divider's place.
        if (showDivider) Hairline() else Spacer(Modifier.height(1.dp))
    }
}

/**
 * نوار چسبِ پایین: رزروِ نوبت اگر {@code canBook}، وگرنه تماسِ مرکز؛
 * و اگر مختصاتِ مسیر هست، مسیریابی. مرکزِ بدونِ رزرو و تماس نواری نمی‌گیرد.
 */
@Composable
fun BoxScope.StickyActionBar(
    business: Business,
    onBook: () -> Unit,
    signedIn: Boolean = true,
    picked: String? = null,
) {
    // This is obtained before the early return, so it is composed on every pass, including passes
    // where the bar is hidden.
    val openDirections = rememberDirections()
    val canBook = business.canBookOnline
    // A phone made only of whitespace counts as missing, so a business with such a number and no
    // online booking gets no bar.
    val hasPhone = business.phone.isNotBlank()
    // Copying the coordinates into local vals lets the null check below smart-cast them to
    // non-null inside the click lambda.
    val lat = business.routeLatitude
    val lng = business.routeLongitude
    // مرکزِ بدونِ رزرو و تماس هیچ نواری نمی‌گیرد.
    if (!canBook && !hasPhone) return
    // نداشتنِ مختصات دکمهٔ مسیر را پنهان می‌کند نه خودِ نوار را.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Hairline()
        Row(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = Space.page, vertical = Space.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The main button takes all the width the directions button leaves, and its 48dp
            // height matches that button's 48dp square.
            Button(
                modifier = Modifier.weight(1f).height(48.dp),
                onClick = {
                    // رزرو فقط اگر canBook؛ وگرنه تماس با مرکز.
                    if (canBook) onBook() else openPhoneDial(business.phone)
                },
                shape = Radius.md,
                colors = ButtonDefaults.buttonColors(),
            ) {
                Text(
                    text = bookLabel(business, canBook, signedIn, picked),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // مسیریابی به مختصاتِ مسیر — فقط وقتی مختصات هست.
            if (lat != null && lng != null) {
                // The gap is added only together with the directions button, so when there are no
                // coordinates the main button runs to the edge.
                Spacer(Modifier.width(Space.sm))
                OutlinedButton(
                    modifier = Modifier.size(48.dp),
                    onClick = { openDirections(lat, lng, business.title) },
                    shape = Radius.md,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    Icon(Icons.Filled.Directions, contentDescription = "مسیریابی")
                }
            }
        }
    }
}

/** برچسبِ دکمهٔ چسب: «تماس با مرکز» وقتی رزروِ آنلاین ممکن نیست، وگرنه برچسبِ رزرو. */
private fun bookLabel(business: Business, canBook: Boolean, signedIn: Boolean, picked: String?): String {
    // The checks run in a fixed order: no online booking wins over the sign-in state, and being
    // signed out wins over a picked time, so `picked` only affects the label for a signed-in user
    // at a bookable business.
    if (!canBook) return "تماس با مرکز"
    if (!signedIn) return "ورود و رزرو نوبت"
    return when {
        picked == null -> "رزرو نوبت"
        else -> {
            // A null deposit is treated as 0, which hides the suffix. The suffix also needs
            // depositMode to equal DEPOSIT_MANDATORY. For example, mandatory mode with 50000 adds
            // the deposit text from formatToman(50000), while any other mode with the same amount
            // shows only the time.
            val dep = business.depositAmount ?: 0
            val suffix = if (business.depositMode == DEPOSIT_MANDATORY && dep > 0) " · بیعانه ${formatToman(dep)}" else ""
            "رزرو ساعت ${picked.toPersianDigits()}$suffix"
        }
    }
}

// ─── Loading skeleton ────────────────────────────────────────────────────

@Composable
fun DetailShimmer(onBack: () -> Unit) {
    // These grey placeholders appear in place of the real content while it loads.
    Column {
        TopBar(title = null, showDivider = false, onBack = onBack)
        Row(Modifier.padding(Space.page), verticalAlignment = Alignment.CenterVertically) {
            // Below the top bar, a 72dp square sits beside two short lines of 18dp and 14dp
            // height.
            ShimmerBox(Modifier.size(72.dp), Radius.md)
            Spacer(Modifier.width(Space.lg))
            Column {
                ShimmerBox(Modifier.width(180.dp).height(18.dp), Radius.sm)
                Spacer(Modifier.height(Space.sm))
                ShimmerBox(Modifier.width(120.dp).height(14.dp), Radius.sm)
            }
        }
        // Three equal-width 44dp placeholders share the row, with Space.sm between them.
        Row(
            Modifier.padding(horizontal = Space.page),
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
        ) { repeat(3) { ShimmerBox(Modifier.weight(1f).height(44.dp), Radius.md) } }
        Spacer(Modifier.height(Space.xl))
        // Three text lines at full, 70% and 85% width make the block look like a paragraph.
        Column(
            Modifier.padding(horizontal = Space.page),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            ShimmerBox(Modifier.fillMaxWidth().height(14.dp), Radius.sm)
            ShimmerBox(Modifier.fillMaxWidth(0.7f).height(14.dp), Radius.sm)
            ShimmerBox(Modifier.fillMaxWidth(0.85f).height(14.dp), Radius.sm)
        }
    }
}

// ─── Report dialog ──────────

@Composable
fun ReportDialog(
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit,
) {
    // The selection starts at the first entry's code, so a reason is always selected and onSubmit
    // never receives an empty choice. Because the state is kept by remember, it is reset each time
    // the dialog leaves composition.
    var reason by remember { mutableStateOf(reportReasons.first().first) }
    var details by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSubmit(reason, details.trim()) }, enabled = !isSubmitting) {
                Text(if (isSubmitting) "در حال ارسال…" else "ارسال گزارش")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
        title = { Text("گزارش مرکز") },
        text = {
            Column {
                // Each entry is destructured as a (code, label) pair: the code is what gets stored
                // and submitted, and the label is what is shown.
                for ((code, label) in reportReasons) {
                    // The whole row is the selectable target with the radio role, so tapping the
                    // label also selects the option and accessibility services read the row as one
                    // radio item.
                    Row(
                        Modifier.fillMaxWidth()
                            .selectable(selected = reason == code, role = Role.RadioButton, onClick = { reason = code })
                            .padding(vertical = Space.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Passing onClick = null leaves click handling to the row, which avoids a
                        // second touch target inside it.
                        RadioButton(selected = reason == code, onClick = null)
                        Spacer(Modifier.width(Space.sm))
                        Text(label, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Spacer(Modifier.height(Space.sm))
                OutlinedTextField(
                    value = details,
                    onValueChange = { if (it.length <= 500) details = it },
                    label = { Text("توضیحات (اختیاری)") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    shape = Radius.md,
                )
            }
        },
    )
}
