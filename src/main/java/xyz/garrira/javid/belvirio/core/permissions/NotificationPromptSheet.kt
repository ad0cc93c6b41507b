/*
 * Shows a modal bottom sheet that explains appointment notifications before the system prompt. It
 * keeps no state and only calls back, so the caller decides when it is shown and hidden and what
 * each choice does.
 */
package xyz.garrira.javid.belvirio.core.permissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Asks whether to turn notifications on. [onAllow] goes on to the system permission request;
 * "later" and dismissing the sheet both call [onNotNow].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationPromptSheet(onAllow: () -> Unit, onNotNow: () -> Unit) {
    // A swipe down or a tap outside counts as "not now". The sheet leaves only when the caller
    // stops composing it, so onNotNow must hide it.
    ModalBottomSheet(onDismissRequest = onNotNow) {
        // navigationBarsPadding keeps the buttons above the system navigation bar.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 16.dp).navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("یادآوری نوبت‌ها", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                "با روشن کردن اعلان‌ها، یادآوری نوبت و خبر تغییرات آن را به موقع می‌گیرید.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Tapping allow does not dismiss the sheet itself; hiding it is left to the caller.
            Button(onClick = onAllow, modifier = Modifier.fillMaxWidth()) { Text("روشن کردن اعلان‌ها") }
            // notificationPromptLaterLabel is a composable content block passed straight to the
            // button.
            TextButton(onClick = onNotNow, content = notificationPromptLaterLabel)
        }
    }
}
