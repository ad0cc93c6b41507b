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
   * Lambda -346187455
   */
  internal val `lambda$-346187455`: @Composable RowScope.() -> Unit = @Composable {
    // Colour is read from MaterialTheme at composition, so it follows the active scheme's error
    // role.
    Text(
      text = "بله، لغو شود", color = MaterialTheme.colorScheme.error
    )
  }

  /**
   * Lambda -1200726913
   */
  internal val `lambda$-1200726913`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "انصراف"
    )
  }

  /**
   * Lambda -1501485030
   */
  internal val `lambda$-1501485030`: @Composable () -> Unit = @Composable {
    // There is no RowScope receiver here, unlike the other labels, so this fits a slot that takes
    // plain composable content.
    Text(
      text = "لغو نوبت"
    )
  }

  /**
   * Lambda -1928754759
   */
  internal val `lambda$-1928754759`: @Composable () -> Unit = @Composable {
    Text(
      text = "نوبت لغو شود؟ بازگشتی ندارد."
    )
  }

  /**
   * Lambda -672635256
   */
  internal val `lambda$-672635256`: @Composable RowScope.() -> Unit = @Composable {
    // The same text and bold weight appear in the MyAppointmentsScreen singletons, so change both
    // together.
    Text(
      text = "تکمیل پرداخت", fontWeight = FontWeight.Bold
    )
  }

  /**
   * Lambda 1854842863
   */
  internal val `lambda$1854842863`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "صفحه مرکز"
    )
  }
}
