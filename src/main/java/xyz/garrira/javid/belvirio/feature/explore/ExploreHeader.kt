/*
 * Builds the top header of the explore screen in Compose: a location picker beside a story row, a
 * search field with a filter button, a category bar, and a divider. Header reads one ExploreState
 * and holds no state of its own. Every edit, focus change, submit, filter tap or category choice
 * goes out through a callback, and the screen changes only after the caller updates the state and
 * recomposes. SheetHandle and LocationNotice stand apart from Header: one is a drag handle scaled
 * by an alpha, the other a banner whose message and action depend on a LocationStatus.
 */
package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.LocateFixed
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Search
import com.composables.icons.lucide.X

import xyz.garrira.javid.belvirio.feature.discovery.CategoryGroup
import xyz.garrira.javid.belvirio.feature.discovery.Hairline
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.Space
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits
import xyz.garrira.javid.belvirio.feature.stories.StoryRow

/**
 * Stateless header driven by state. merged sets the opacity of the bottom divider. showLocation
 * decides whether the location picker takes room beside the story row.
 */
@Composable
fun Header(
    state: ExploreState,
    merged: Float,
    showLocation: Boolean,
    onLocationClick: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onOpenFilters: () -> Unit,
    onSelectCategory: (CategoryGroup) -> Unit,
) {
    // The background is applied before the status-bar inset padding, so the colour fills behind
    // the status bar while the content starts below it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When showLocation is false, no picker is composed, and StoryRow's weight lets it
            // take the whole row.
            if (showLocation) {
            Surface(
                onClick = onLocationClick,
                modifier = Modifier.padding(start = Space.sm, top = Space.sm),
                color = Color.Transparent
            ) {
                Column(
                    Modifier.padding(horizontal = Space.sm, vertical = Space.xs),
                ) {
                    Text(
                        "جستجو در",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The branches are checked in order, so Locating wins over any area. For
                        // example, a NearMe area with radiusKm 5.7 shows the near-me text with 5
                        // in Persian digits. Any area that is neither NearMe nor Picked falls back
                        // to its own label.
                        val label = when {
                            state.locationStatus == LocationStatus.Locating ->
                                "در حال یافتن موقعیت…"

                            // toInt truncates toward zero, so a radius of 2.9 km is shown as 2 and
                            // 0.5 km is shown as 0.
                            state.area is SearchArea.NearMe ->
                                "نزدیک من · ${toPersianDigits(state.radiusKm.toInt())} کیلومتر"

                            state.area is SearchArea.Picked ->
                                "روی نقشه · ${toPersianDigits(state.radiusKm.toInt())} کیلومتر"

                            else -> state.area.label
                        }
                        Text(
                            label,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Icon(
                            Lucide.ChevronDown,
                            contentDescription = "تغییر موقعیت",
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
            }
            // StoryRow gets a city code only when the area is a SearchArea.City. NearMe and Picked
            // areas pass null.
            StoryRow(
                (state.area as? SearchArea.City)?.code,
                Modifier
                    .weight(1f)
                    .padding(top = Space.sm)
            )
        }
        Row(
            modifier = Modifier.padding(horizontal = Space.page, vertical = Space.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SearchField(
                query = state.query,
                onQueryChange = onQueryChange,
                onSubmit = onSubmit,
                onFocusChange = onFocusChange,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(Space.sm))
            // The badge count comes from state.extraFilterCount(). FilterButton draws no badge
            // when it is zero.
            FilterButton(count = state.extraFilterCount(), onClick = onOpenFilters)
        }
        CategoryBar(selected = state.category, onSelect = onSelectCategory)
        // With merged at 0 the divider is invisible, and with merged at 1 it is fully drawn.
        Hairline(Modifier.alpha(merged))
    }
}

/**
 * Stateless bar: it only reports taps through onSelect and waits for a new selected value before
 * the highlight moves.
 */
@Composable
fun CategoryBar(selected: CategoryGroup, onSelect: (CategoryGroup) -> Unit) {
    // Equal-width cells, icon over label; the selected one is tinted primary.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = Space.sm, end = Space.sm, bottom = Space.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Cells follow the declaration order of CategoryGroup.entries. A cell counts as selected
        // by equality with selected, so exactly one cell is highlighted.
        CategoryGroup.entries.forEach { group ->
            CategoryCell(
                group = group,
                selected = group == selected,
                onClick = { onSelect(group) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The icon box and icon tint animate between the selected and unselected colours. The label colour
 * and weight switch at once.
 */
@Composable
private fun CategoryCell(
    group: CategoryGroup,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // animateColorAsState eases the box colour from surfaceVariant to primary when selected flips,
    // instead of jumping.
    val container by animateColorAsState(
        if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        },
    )
    val content by animateColorAsState(
        if (selected) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
    // Clipping before clickable keeps the ripple inside the rounded shape. Padding applied after
    // clickable makes the padded area part of the touch target. Role.Tab plus the selected
    // semantics let accessibility services announce the cell as a tab and report its selection.
    Column(
        modifier = modifier
            .clip(Radius.md)
            .clickable(
                role = Role.Tab,
                onClick = onClick,
            )
            .semantics { this.selected = selected }
            .padding(vertical = Space.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(container, Radius.md),
            contentAlignment = Alignment.Center,
        ) {
            // The description is null because the label below already names the group.
            Icon(
                group.icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = content,
            )
        }
        Spacer(Modifier.height(Space.xs))
        // softWrap off with Clip keeps a long label on one line and cuts it at the cell edge, with
        // no ellipsis.
        Text(
            group.shortLabel,
            style = MaterialTheme.typography.labelSmall,
            color = if (selected) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
        )
    }
}

/**
 * A 48dp filter button, with a count badge layered on top-end in the outer Box.
 */
@Composable
fun FilterButton(count: Int, onClick: () -> Unit) {
    Box {
        Surface(
            modifier = Modifier.size(48.dp),
            shape = Radius.md,
            color = MaterialTheme.colorScheme.primary,
            onClick = onClick,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Default.FilterList,
                    contentDescription = "جستجوی پیشرفته",
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
        // The badge appears only for a positive count, so zero or a negative count shows nothing.
        // offset follows layout direction, so the 4dp shift pushes the badge past the end corner
        // in both left-to-right and right-to-left layouts.
        if (count > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp, y = (-4).dp)
                    .size(18.dp)
                    .background(MaterialTheme.colorScheme.error, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The count is shown in Persian digits inside the 18dp circle.
                Text(
                    toPersianDigits(count),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onError,
                )
            }
        }
    }
}

/** A drag handle whose height and opacity follow [alpha]. */
@Composable
fun SheetHandle(alpha: Float) {
    // Height is 22dp times alpha, floored at 0.4. Alpha 1 gives 22dp, and alpha 0 still leaves
    // 8.8dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(22.dp * alpha.coerceAtLeast(0.4f)),
        contentAlignment = Alignment.Center,
    ) {
        // The bar's opacity is alpha times 0.4, so it peaks at 0.4 when alpha is 1 and disappears
        // at 0. This differs from the height, which never drops below its floor.
        Box(
            modifier = Modifier
                .size(width = 36.dp, height = 4.dp)
                .background(
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha * 0.4f),
                    CircleShape,
                ),
        )
    }
}

/**
 * A controlled field whose text is owned by the caller. Typed text reaches the screen only through
 * onQueryChange followed by a recomposition with the new query.
 */
@Composable
fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, Radius.md)
            .padding(horizontal = Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Lucide.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(Space.sm))
        Box(Modifier.weight(1f)) {
            // The placeholder is drawn in the same Box under the text field, so the two overlap.
            // It shows only while query is empty.
            if (query.isEmpty()) {
                Text(
                    "پزشک، سالن، تخصص یا محله",
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The IME search action submits the current query value. Every focus change is
            // forwarded to onFocusChange as a plain Boolean.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { onFocusChange(it.isFocused) },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge
                    .copy(color = MaterialTheme.colorScheme.onSurface),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmit(query) }),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }
        // The clear button shows and hides with animation and is present only while there is text.
        // It clears by sending an empty string through onQueryChange, which brings the placeholder
        // back.
        AnimatedVisibility(visible = query.isNotEmpty()) {
            Surface(
                onClick = { onQueryChange("") },
                shape = CircleShape,
                color = Color.Transparent,
            ) {
                Icon(
                    Lucide.X,
                    contentDescription = "پاک کردن",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * A banner that explains the location status and offers one action, or a spinner while locating.
 */
@Composable
fun LocationNotice(
    status: LocationStatus,
    onLocate: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Denied and Disabled point the button at settings. Every other status except Locating calls
    // onLocate instead.
    val openSettings = status == LocationStatus.Denied || status == LocationStatus.Disabled
    // The else branch covers every status not listed here.
    val message = when (status) {
        LocationStatus.Denied -> "دسترسی به موقعیت داده نشده است."
        LocationStatus.Disabled -> "موقعیت‌یاب گوشی خاموش است."
        LocationStatus.Unavailable -> "موقعیت شما پیدا نشد."
        LocationStatus.Locating -> "در حال یافتن موقعیت…"
        else -> "برای نزدیک‌ترین مراکز، موقعیت را فعال کنید."
    }
    Row(
        modifier = Modifier
            .padding(horizontal = Space.page, vertical = Space.xs)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, Radius.md)
            .padding(start = Space.md, end = Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Lucide.LocateFixed,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(Space.md))
        Text(
            message,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = Space.md),
            style = MaterialTheme.typography.bodySmall,
        )
        // While locating, a spinner replaces the button, so no action can be taken until the
        // status changes.
        if (status == LocationStatus.Locating) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(Space.md)
                    .size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            // The same openSettings flag chooses both the callback and the button label, so the
            // two always agree.
            TextButton(onClick = if (openSettings) onOpenSettings else onLocate) {
                Text(
                    if (openSettings) "تنظیمات" else "فعال‌سازی",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
