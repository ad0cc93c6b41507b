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
   * Label of the sign-out button.
   */
  internal val signOutLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "خروج"
    )
  }

  /**
   * Label of the sign-in button.
   */
  internal val signInLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "ورود یا ثبت\u200cنام", fontWeight = FontWeight.Bold
    )
  }

  /**
   * Label of the retry button.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "تلاش دوباره"
    )
  }

  /**
   * Label of the button that resumes the deposit payment.
   */
  internal val completePaymentLabel: @Composable RowScope.() -> Unit = @Composable {
    // This matches the bold label in the AppointmentDetailScreen singletons, so keep the text and
    // weight in step.
    Text(
      text = "تکمیل پرداخت", fontWeight = FontWeight.Bold
    )
  }
}
