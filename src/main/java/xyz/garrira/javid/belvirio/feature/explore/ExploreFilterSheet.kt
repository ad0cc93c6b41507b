/*
 * Builds the bottom sheets that filter explore results. FilterSheet reads everything it shows from
 * ExploreState and reports each choice through a callback. It changes no state itself, so the
 * caller must update ExploreState for the sheet to reflect the new choice on the next
 * recomposition. InsuranceSheet keeps only its own search text. It lists insurances split into
 * basic and supplementary groups, and OptionRow and InsuranceLogo render its rows. FilterSection
 * supplies the section headings that FilterSheet uses.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.ShieldPlus
import com.composables.icons.lucide.Zap
import xyz.garrira.javid.belvirio.core.utils.AppConfig
import xyz.garrira.javid.belvirio.domain.model.business.Insurance
import xyz.garrira.javid.belvirio.feature.discovery.FilterChip
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

/** Explore filters: online-only toggle, insurance when the category supports it,
 *  and radius + sort when a location is known. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FilterSheet(
    state: ExploreState,
    onDismiss: () -> Unit,
    onSelectRadius: (Double) -> Unit,
    onSelectSort: (SortMode) -> Unit,
    onToggleOnline: () -> Unit,
    onOpenInsurance: () -> Unit,
    onSaveMyInsurance: () -> Unit,
    onClear: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // navigationBarsPadding keeps the bottom button clear of the system navigation bar, and
        // the extra bottom padding adds space below it.
        Column(Modifier.navigationBarsPadding().padding(bottom = Space.lg)) {
            Row(
                Modifier.padding(start = Space.page, end = Space.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "فیلترها",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // Clearing is handed entirely to the caller through onClear. The sheet resets
                // nothing on its own and stays open.
                TextButton(onClick = onClear) { ClearLabel() }
            }
            FilterSection("نوبت‌دهی")
            Row(
                Modifier.padding(horizontal = Space.page),
                horizontalArrangement = Arrangement.spacedBy(Space.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The toggle callback takes no argument, so the caller must flip onlyOnline
                // itself. The chip only mirrors the current value.
                FilterChip("فقط نوبت آنلاین", state.onlyOnline, onToggleOnline, Lucide.Zap)
            }
            // The insurance section is built only when the current category's supportsInsurance is
            // true. Otherwise no insurance controls appear at all.
            if (state.category.supportsInsurance) {
                FilterSection("بیمه")
                Row(
                    Modifier.padding(horizontal = Space.page),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label and the highlight come from different fields. The name comes from
                    // selectedInsurance, while selected depends on insuranceSlug. A slug without a
                    // resolved insurance therefore shows a highlighted chip with the "all
                    // insurances" text.
                    FilterChip(
                        label = state.selectedInsurance?.name ?: "همه بیمه‌ها",
                        selected = state.insuranceSlug != null,
                        onClick = onOpenInsurance,
                        icon = Lucide.ShieldPlus,
                        trailing = Lucide.ChevronDown,
                    )
                }
                // The extra line appears only when an insurance is chosen. A choice equal to the
                // saved one shows the "my insurance" marker. Any other choice, including when
                // myInsuranceSlug is null, offers a button to save it.
                if (state.insuranceSlug != null) {
                    if (state.insuranceSlug == state.myInsuranceSlug) {
                        Text(
                            "بیمه من",
                            Modifier.padding(start = Space.page, top = Space.xs),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        TextButton(
                            onClick = onSaveMyInsurance,
                            modifier = Modifier.padding(start = Space.sm),
                        ) { SaveMyInsuranceLabel() }
                    }
                }
            }
            // Radius and sort are offered only when hasLocation is true. The heading names the
            // distance reference: the user's position for NearMe, or the centre of the area's
            // label otherwise.
            if (state.hasLocation) {
                FilterSection(
                    if (state.area is SearchArea.NearMe) "فاصله تا من"
                    else "فاصله تا مرکز ${state.area.label}",
                )
                Row(
                    Modifier.padding(horizontal = Space.page),
                    horizontalArrangement = Arrangement.spacedBy(Space.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each label uses km.toInt(), which truncates, so 2.5 would read as 2. The
                    // highlight compares the Double exactly with state.radiusKm, so the values
                    // must match bit for bit.
                    radiusOptionsKm.forEach { km ->
                        FilterChip(
                            (km.toInt().toPersianDigits()) + " کیلومتر",
                            state.radiusKm == km,
                            { onSelectRadius(km) },
                        )
                    }
                }
                FilterSection("مرتب‌سازی")
                Row(
                    Modifier.padding(horizontal = Space.page),
                    horizontalArrangement = Arrangement.spacedBy(Space.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip is shown per SortMode entry, in declaration order. Adding an entry
                    // adds a chip with no change here.
                    SortMode.entries.forEach { mode ->
                        FilterChip(mode.label, state.sort == mode, { onSelectSort(mode) })
                    }
                }
            }
            // The button only dismisses the sheet, because every choice has already been sent
            // through its callback.
            Button(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = Space.page, top = Space.xl, end = Space.page)
                    .height(52.dp),
                shape = Radius.md,
            ) {
                // While loading, the label leaves out the count. Otherwise totalCount is converted
                // with toPersianDigits and inserted, so 12 becomes the Persian-digit form of 12
                // followed by "results".
                Text(
                    if (state.isLoading) "نمایش نتایج" else "نمایش ${state.totalCount.toPersianDigits()} نتیجه",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Section heading used by FilterSheet, with large top and small bottom padding that separate the
 * groups of chips.
 */
@Composable
internal fun FilterSection(title: String) {
    Text(
        title,
        Modifier.padding(start = Space.page, top = Space.lg, bottom = Space.sm),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Searchable single-choice list of insurances. The title, subtitle and "none" label have defaults
 * but can be overridden. Passing null to onSelect means no insurance filter. The sheet does not
 * close itself after a selection, so the caller decides whether to dismiss it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InsuranceSheet(
    insurances: List<Insurance>,
    selectedSlug: String?,
    onDismiss: () -> Unit,
    onSelect: (String?) -> Unit,
    title: String = "بیمه",
    subtitle: String = "مراکزی که این بیمه را اعلام کرده‌اند؛ قبل از مراجعه هماهنگ کنید.",
    noneLabel: String = "همه بیمه‌ها",
) {
    // The query is held with remember, so it resets to empty whenever the sheet leaves composition
    // and is shown again.
    var query by remember { mutableStateOf("") }
    // Arabic yeh/kaf typed by the user are matched as their Persian forms.
    val q = query.trim().replace('\u064A', '\u06CC').replace('\u0643', '\u06A9')
    // Only the query is normalized, not the names. The match is a plain, case-sensitive substring
    // test, and the list is recomputed on every recomposition.
    val filtered = if (q.isEmpty()) insurances else insurances.filter { it.name.contains(q) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(horizontal = Space.page, vertical = Space.sm)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        SheetSearchField(
            query = query,
            onQueryChange = { query = it },
            modifier = Modifier.padding(horizontal = Space.page, vertical = Space.sm),
            placeholder = "جستجوی بیمه",
        )
        LazyColumn(modifier = Modifier.navigationBarsPadding(), contentPadding = PaddingValues(bottom = Space.xl)) {
            // The "all insurances" row appears only for an empty query. A non-empty query with no
            // matches shows the empty label in its place. A query that has matches shows neither.
            if (q.isEmpty()) item { OptionRow(noneLabel, selectedSlug == null, { InsuranceLogo(null, 32.dp) }) { onSelect(null) } }
            else if (filtered.isEmpty()) item { EmptyInsuranceLabel() }
            // Groups are looked up by the exact strings BASIC and SUPPLEMENTARY, shown in that
            // order. Matches of any other insuranceType are not displayed.
            val grouped = filtered.groupBy { it.insuranceType }
            listOf("BASIC" to "بیمه‌های پایه", "SUPPLEMENTARY" to "بیمه‌های تکمیلی").forEach { (type, label) ->
                val items = grouped[type].orEmpty()
                if (items.isNotEmpty()) {
                    // Header keys carry an "h-" prefix to stay apart from slug keys. Slugs must be
                    // unique across the whole list, because LazyColumn rejects duplicate keys.
                    item(key = "h-$type") {
                        Text(
                            label,
                            Modifier.padding(start = Space.page, top = Space.lg, bottom = Space.xs),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    items(items, key = { it.slug }) { ins ->
                        OptionRow(ins.name, selectedSlug == ins.slug, { InsuranceLogo(ins.logo, 32.dp) }) { onSelect(ins.slug) }
                    }
                }
            }
        }
    }
}

/**
 * A full-width clickable row 56dp tall on a transparent Surface. The optional leading content gets
 * a trailing spacer only when it is present. A selected row shows bold primary-coloured text and a
 * check icon.
 */
@Composable
internal fun OptionRow(
    label: String,
    selected: Boolean,
    leading: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), color = androidx.compose.ui.graphics.Color.Transparent) {
        Row(Modifier.height(56.dp).padding(horizontal = Space.page), verticalAlignment = Alignment.CenterVertically) {
            leading?.let {
                it()
                Spacer(Modifier.width(Space.md))
            }
            Text(
                label,
                Modifier.weight(1f),
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge,
            )
            if (selected) Icon(Lucide.Check, null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
internal fun InsuranceLogo(logoPath: String?, size: androidx.compose.ui.unit.Dp = 36.dp) {
    // A null or blank path gives no model and falls back to the placeholder. A path starting with
    // "http" is used as is. Anything else is appended directly to AppConfig.baseUrl, so
    // "logos/a.png" becomes baseUrl followed by "logos/a.png" with no separator added.
    val model = logoPath?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("http")) it else AppConfig.baseUrl + it }
    val shape = RoundedCornerShape(10.dp)
    // A real logo sits on a white, bordered tile with 4dp inner padding. ContentScale.Fit keeps
    // the whole image visible inside the tile.
    if (model != null) {
        Box(
            Modifier
                .size(size)
                .clip(shape)
                .background(androidx.compose.ui.graphics.Color.White)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(model = model, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
    } else {
        Box(
            Modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // The placeholder icon is half the tile size, so a 32dp tile holds a 16dp shield.
            Icon(Lucide.ShieldPlus, null, Modifier.size(size * 0.5f), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
