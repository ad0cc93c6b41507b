package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.DrawableResource

/**
 * A social network a business lists, with the tile and icon used to render it.
 */
internal class SocialNetwork(
    val kind: String,
    val label: String,
    val icon: DrawableResource,
    val tile: Brush,
    val iconPadding: Dp,
    val tint: Color? = null,
    /** Builds the outbound link from the stored handle. */
    val url: (String) -> String,
    /** Renders the handle for display. */
    val show: (String) -> String = { raw -> "@$raw" },
)
