package xyz.garrira.javid.belvirio.feature.profile

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/** Collapse the edit-profile bottom sheet with its hide animation. */
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideEditProfileSheet(sheet: SheetState) {
    // Suspends until the hide animation ends; cancellation interrupts it.
    sheet.hide()
}
