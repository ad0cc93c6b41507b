/*
 * Draws a solid-looking tab icon by stacking vector layers in one 24dp box. A private body shape
 * goes down first in the main color, and the tab's own selected icon is drawn over it in the same
 * color. An optional detail shape is drawn last in the cutout color, so it reads as a marking
 * inside the solid body. Each private shape is built on a 24 by 24 viewport with black paint,
 * which the Icon tint recolors.
 */
package xyz.garrira.javid.belvirio.core.navigation.navHost

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.core.navigation.MainTab

@Composable
fun SolidTabIcon(
    tab: MainTab,
    color: Color,
    cutout: Color,
    modifier: Modifier = Modifier,
) {
    // solidLayers picks the body and the optional detail for the tab; Saved gets a null detail, so
    // only two layers are drawn for it.
    val (body, detail) = solidLayers(tab)
    Box(modifier = modifier.size(24.dp), contentAlignment = Alignment.TopStart) {
        Icon(
            imageVector = body,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            tint = color,
        )
        // Drawn after the body so it lies over the filled shape.
        Icon(
            imageVector = tab.iconSelected,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            tint = color,
        )
        // Drawn last, so the cutout color covers both layers beneath it.
        if (detail != null) {
            Icon(
                imageVector = detail,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                tint = cutout,
            )
        }
    }
}

private val compassFill = vector("compass-fill") {
    fill("M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z")
}

private val compassNeedle = vector("compass-needle") {
    val path = "m16.24 7.76-1.804 5.411a2 2 0 0 1-1.265 1.265L7.76 16.24l1.804-5.411a2 2 0 0 1 1.265-1.265z"
    fill(path)
    // Stroking the same path at width 2 widens the needle by one unit on each side and rounds its
    // corners.
    stroke(path)
}

private val calendarFill = vector("calendar-fill") {
    fill("M5 4h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z")
}

private val calendarDays = vector("calendar-days") {
    // Each h.01 segment with a round cap of width 2 shows as a dot about 2 units across, while M5
    // 10h14 draws a full line across the calendar.
    stroke("M5 10h14M8 14h.01M12 14h.01M16 14h.01M8 18h.01M12 18h.01M16 18h.01")
}

private val bookmarkFill = vector("bookmark-fill") {
    fill("m19 21-7-4-7 4V5a2 2 0 0 1 2-2h10a2 2 0 0 1 2 2v16z")
}

private val userFill = vector("user-fill") {
    fill("M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0z")
}

private val userCutout = vector("user-cutout") {
    fill("M8 10a4 4 0 1 0 8 0a4 4 0 1 0 -8 0z")
    fill("M7 19a2 2 0 0 1 2-2h6a2 2 0 0 1 2 2v.6A9 9 0 0 1 7 19.6z")
}

// Solid body layer and an optional detail layer drawn on top in the cutout color.
private fun solidLayers(tab: MainTab): Pair<ImageVector, ImageVector?> =
    when (tab) {
        MainTab.Explore -> compassFill to compassNeedle
        MainTab.Appointments -> calendarFill to calendarDays
        MainTab.Saved -> bookmarkFill to null
        MainTab.More -> userFill to userCutout
    }

private fun vector(
    name: String,
    build: ImageVector.Builder.() -> Unit,
): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply(build).build()

private fun ImageVector.Builder.fill(d: String) {
    // The Icon tint recolors this black fill, so the paint color here never shows.
    addPath(pathData = addPathNodes(d), fill = SolidColor(Color.Black))
}

private fun ImageVector.Builder.stroke(d: String) {
    // Every stroked layer uses width 2 with round caps and joins.
    addPath(
        pathData = addPathNodes(d),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )
}
