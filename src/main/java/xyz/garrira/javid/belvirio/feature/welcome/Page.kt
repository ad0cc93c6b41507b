/*
 * Pairs a welcome page's title and body text with a picture.
 */
package xyz.garrira.javid.belvirio.feature.welcome

import androidx.compose.runtime.Composable

internal class Page(
    val title: String,
    val body: String,
    val picture: @Composable (isCurrentPage: Boolean) -> Unit,
)
