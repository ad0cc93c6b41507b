/*
 * Supplies a prebuilt composable lambda that renders the localized remind-later label.
 */
package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import belvirio.composeapp.generated.resources.Res
import belvirio.composeapp.generated.resources.remind_later

/**
 * The RowScope receiver lets this be passed straight as row-scoped slot content, such as a
 * Material3 button's, and it uses the muted onSurfaceVariant color.
 */
internal val remindLaterLabel: @Composable RowScope.() -> Unit = @Composable {
  Text(text = stringResource(Res.string.remind_later), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
}
