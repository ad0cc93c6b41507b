package xyz.garrira.javid.belvirio.feature.explore

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import xyz.garrira.javid.belvirio.feature.discovery.Space

/** The filter sheet's "clear all" button text. */
@Composable
fun ClearLabel() {
    Text("پاک کردن همه")
}

/** The button text that stores the chosen insurance as the user's own. */
@Composable
fun SaveMyInsuranceLabel() {
    Text("ذخیره به‌عنوان بیمه من")
}

/** Shown in the insurance sheet when the search matches no insurer. */
@Composable
fun EmptyInsuranceLabel() {
    Text(
        "بیمه‌ای با این نام پیدا نشد",
        Modifier.padding(horizontal = Space.page, vertical = Space.lg),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
