package xyz.garrira.javid.belvirio.feature.discovery

import androidx.compose.material3.SheetState

/**
 * Suspends until the sheet's hide finishes, so it must be called from a coroutine.
 */
internal suspend fun hideSheet(sheet: SheetState) = Unit.also { sheet.hide() }
