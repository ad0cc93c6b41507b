package xyz.garrira.javid.belvirio.feature.businessDetail

import androidx.compose.material3.SnackbarHostState
import xyz.garrira.javid.belvirio.core.ui.components.UiMessage
import xyz.garrira.javid.belvirio.core.ui.components.showToasty

// Tells the visitor that reviews are submitted from the "بیشتر" tab.
internal suspend fun showReviewHintToast(snackbar: SnackbarHostState) {
  // Uses the info style because this is guidance, not a failure.
  snackbar.showToasty(UiMessage.info("برای ثبت نظر، از تب «بیشتر» وارد شوید"))
}
