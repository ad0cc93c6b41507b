/*
 * Shows a modal bottom sheet about a newer version, opened at full height. forceUpdate vetoes
 * hiding through the sheet state, ignores dismiss requests and drops the later button. message
 * replaces one of two default texts, chosen by forceUpdate.
 */
package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Tells that a newer version exists. [onUpdate] opens the update; "remind later" (and dismissing
 * the sheet) calls [onRemindLater]. A [forceUpdate] sheet offers no "later" and cannot be dismissed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VersionUpdateBottomSheet(
    message: String?,
    forceUpdate: Boolean,
    onUpdate: () -> Unit,
    onRemindLater: () -> Unit,
) {
    // The confirm check vetoes only the move to Hidden, and only when forceUpdate is true, so a
    // drag toward hidden snaps back.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !forceUpdate || it != SheetValue.Hidden },
    )
    // In force mode dismiss requests are ignored, so onRemindLater is never called for a forced
    // update.
    ModalBottomSheet(onDismissRequest = { if (!forceUpdate) onRemindLater() }, sheetState = sheetState) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 16.dp).navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("نسخه جدید آماده است", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // A null message picks the default text by forceUpdate; otherwise the given message is
            // shown as it is.
            Text(
                message ?: if (forceUpdate) "برای ادامه، برنامه را به‌روز کنید." else "برای امکانات و رفع اشکال‌های تازه، برنامه را به‌روز کنید.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // onUpdate does not close the sheet; in force mode it stays until the caller removes
            // it.
            Button(onClick = onUpdate, modifier = Modifier.fillMaxWidth()) { Text("به‌روزرسانی") }
            // Left out in force mode. remindLaterLabel is passed as the button's content block.
            if (!forceUpdate) TextButton(onClick = onRemindLater, content = remindLaterLabel)
        }
    }
}
