package xyz.garrira.javid.belvirio.feature.appointments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * ComposableSingletons class for MyAppointmentsScreen
 */
public object ComposableSingletonsMyAppointmentsScreenKt {
  /**
   * Lambda -712319046
   */
  internal val `lambda$-712319046`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "خروج"
    )
  }

  /**
   * Lambda 897634392
   */
  internal val `lambda$897634392`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "ورود یا ثبت\u200cنام", fontWeight = FontWeight.Bold
    )
  }

  /**
   * Lambda 320325710
   */
  internal val `lambda$320325710`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "تلاش دوباره"
    )
  }

  /**
   * Lambda 1270149328
   */
  internal val `lambda$1270149328`: @Composable RowScope.() -> Unit = @Composable {
    // This matches the bold label in the AppointmentDetailScreen singletons, so keep the text and
    // weight in step.
    Text(
      text = "تکمیل پرداخت", fontWeight = FontWeight.Bold
    )
  }
}
