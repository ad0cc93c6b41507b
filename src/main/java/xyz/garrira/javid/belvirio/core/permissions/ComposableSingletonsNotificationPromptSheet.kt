package xyz.garrira.javid.belvirio.core.permissions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import belvirio.composeapp.generated.resources.Res
import belvirio.composeapp.generated.resources.notif_prompt_later

/** Content of the prompt sheet's "later" text button. */
internal val notificationPromptLaterLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.notif_prompt_later),color = MaterialTheme.colorScheme.onSurfaceVariant,style = MaterialTheme.typography.labelLarge)
}
