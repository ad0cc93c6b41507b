package xyz.garrira.javid.belvirio.feature.appointments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * ComposableSingletons class for AppointmentDetailScreen
 */
public object ComposableSingletonsAppointmentDetailScreenKt {
  /**
   * Label of the dialog button that confirms the cancel.
   */
  internal val confirmCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    // Colour is read from MaterialTheme at composition, so it follows the active scheme's error
    // role.
    Text(
      text = "بله، لغو شود", color = MaterialTheme.colorScheme.error
    )
  }

  /**
   * Label of the dialog button that keeps the appointment.
   */
  internal val dismissCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "انصراف"
    )
  }

  /**
   * Title of the cancel dialog.
   */
  internal val cancelDialogTitle: @Composable () -> Unit = @Composable {
    // There is no RowScope receiver here, unlike the other labels, so this fits a slot that takes
    // plain composable content.
    Text(
      text = "لغو نوبت"
    )
  }

  /**
   * Warning text of the cancel dialog.
   */
  internal val cancelDialogText: @Composable () -> Unit = @Composable {
    Text(
      text = "نوبت لغو شود؟ بازگشتی ندارد."
    )
  }

  /**
   * Label of the button that resumes the deposit payment.
   */
  internal val completePaymentLabel: @Composable RowScope.() -> Unit = @Composable {
    // The same text and bold weight appear in the MyAppointmentsScreen singletons, so change both
    // together.
    Text(
      text = "تکمیل پرداخت", fontWeight = FontWeight.Bold
    )
  }

  /**
   * Label of the button that opens the business page.
   */
  internal val businessPageLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "صفحه مرکز"
    )
  }
}
