/*
 * Suspends until the sheet's hide animation completes, then returns Unit, so it must run inside a
 * coroutine.
 */
package xyz.garrira.javid.belvirio.feature.discovery

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideSheet(sheet: SheetState) = Unit.also { sheet.hide() }
