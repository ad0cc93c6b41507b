/*
 * Holds one reusable composable lambda that renders a fixed text label inside a button row.
 */
package xyz.garrira.javid.belvirio.feature.reviews

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val notNowButtonContent: @Composable RowScope.() -> Unit = {
    Text("الان نه")
}
