/*
 * Pairs an icon with display-ready value and label text for one business statistic.
 */
package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Stat(val icon: ImageVector, val value: String, val label: String)
