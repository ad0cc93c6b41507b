/*
 * Holds each booking-screen label, hint, icon and animated-content slot as a lambda stored in a
 * val, so every use reads one instance built when the object is first accessed. Lambdas with a
 * RowScope receiver match Material3 button-style content slots. Plain no-argument ones match
 * label, title, placeholder and supporting-text slots. Those taking an AnimatedContentScope plus a
 * value match AnimatedContent's content parameter. No lambda holds mutable state, so callers may
 * use them in any order.
 */
package xyz.garrira.javid.belvirio.feature.booking

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.Copy
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus

internal object ComposableSingletonsBookingScreen {

    /**
     * Nested object whose vals are all initialized together on first access, after which each
     * reference returns the same lambda instance, keeping these parameters equal across
     * recompositions.
     */
    object BookingScreenKt {
        /**
         * The RowScope receiver lets this be passed where a row content block is expected; no
         * color or style is set, so the Text takes them from the enclosing slot.
         */
        internal val retryLabel: @Composable (RowScope.() -> Unit) = {
            Text("\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647")
        }
        /**
         * Unlike the other button labels, this one forces the theme's error color, overriding
         * whatever content color the enclosing button supplies.
         */
        internal val releaseHoldLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                "\u0622\u0632\u0627\u062f \u06a9\u0631\u062f\u0646 \u0646\u0648\u0628\u062a",
                color = MaterialTheme.colorScheme.error,
            )
        }
        internal val continuePaymentLabel: @Composable (RowScope.() -> Unit) = {
            Text("\u0627\u062f\u0627\u0645\u0647 \u067e\u0631\u062f\u0627\u062e\u062a")
        }
        /**
         * Having no receiver, this fits slot parameters such as a dialog title or a field label,
         * and its styling comes from that slot.
         */
        internal val cancelQuestion: @Composable (() -> Unit) = {
            Text("\u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0627\u06cc\u0646 \u0646\u0648\u0628\u062a\u061f")
        }
        /**
         * Only the text is given, so typography and color again come from wherever the caller
         * places it.
         */
        internal val holdReleaseNote: @Composable (() -> Unit) = {
            Text(
                text = "\u0646\u0648\u0628\u062a \u062a\u0627 \u067e\u0631\u062f\u0627\u062e\u062a \u0628\u06cc\u0639\u0627\u0646\u0647 \u0646\u06af\u0647 \u062f\u0627\u0634\u062a\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f\u061b \u0628\u0627 \u062e\u0631\u0648\u062c \u0622\u0632\u0627\u062f \u0645\u06cc\u200c\u0634\u0648\u062f.",
            )
        }
        internal val backLabel: @Composable (RowScope.() -> Unit) = {
            Text("\u0628\u0627\u0632\u06af\u0634\u062a")
        }

        internal val otherServiceQuestion: @Composable (() -> Unit) = {
            Text(
                text = "\u062e\u062f\u0645\u062a \u062f\u06cc\u06af\u0631\u06cc \u0645\u06cc\u200c\u062e\u0648\u0627\u0647\u06cc\u062f\u061f \u0628\u0646\u0648\u06cc\u0633\u06cc\u062f",
            )
        }
        /**
         * Unlike the icon in copyState, this one sets a contentDescription, so accessibility
         * services can announce it on its own.
         */
        internal val addServiceIcon: @Composable (() -> Unit) = {
            Icon(
                Lucide.Plus,
                contentDescription = "\u0627\u0641\u0632\u0648\u062f\u0646 \u062e\u062f\u0645\u062a",
            )
        }
        /**
         * Receives AnimatedContent's target string and draws it across the full width, centered,
         * in medium-weight bodyMedium and the primary color, so the text stays centered whatever
         * its length.
         */
        internal val animatedText: @Composable (AnimatedContentScope.(String) -> Unit) = { text ->
            Text(
                text,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        internal val phonePrefixHint: @Composable (() -> Unit) = {
            Text("\u0634\u0645\u0627\u0631\u0647 \u0628\u0627\u06cc\u062f \u0628\u0627 \u06f0\u06f9 \u0634\u0631\u0648\u0639 \u0634\u0648\u062f")
        }
        /**
         * fillMaxWidth gives the Text the field's whole width, so any alignment in the
         * package-level ltrInput style applies across the field rather than only within the text's
         * own bounds.
         */
        internal val phonePlaceholder: @Composable (() -> Unit) = {
            Text(
                text = "\u06f0\u06f9\u06f1\u06f2 \u06f0\u06f0\u06f0 \u06f0\u06f0\u06f0\u06f0",
                style = ltrInput,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        internal val resendLabel: @Composable (RowScope.() -> Unit) = {
            Text("\u0627\u0631\u0633\u0627\u0644 \u062f\u0648\u0628\u0627\u0631\u0647")
        }
        internal val changeNumberLabel: @Composable (RowScope.() -> Unit) = {
            Text("\u062a\u063a\u06cc\u06cc\u0631 \u0634\u0645\u0627\u0631\u0647")
        }
        internal val fullNameLabel: @Composable (() -> Unit) = {
            Text(
                "\u0646\u0627\u0645 \u0648 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc",
            )
        }
        internal val changeDateLabel: @Composable (RowScope.() -> Unit) = {
            Text("\u062a\u063a\u06cc\u06cc\u0631 \u0631\u0648\u0632 \u06cc\u0627 \u0633\u0627\u0639\u062a")
        }
        internal val descriptionLabel: @Composable (() -> Unit) = {
            Text("\u062a\u0648\u0636\u06cc\u062d \u0628\u0631\u0627\u06cc \u0645\u0631\u06a9\u0632 (\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc)")
        }
        internal val goToPaymentPageLabel: @Composable (RowScope.() -> Unit) = {
            Text("\u0631\u0641\u062a\u0646 \u0628\u0647 \u0635\u0641\u062d\u0647 \u067e\u0631\u062f\u0627\u062e\u062a")
        }
        internal val paymentReferenceLabel: @Composable (() -> Unit) = {
            Text(
                "\u0634\u0645\u0627\u0631\u0647 \u067e\u06cc\u06af\u06cc\u0631\u06cc \u067e\u0631\u062f\u0627\u062e\u062a",
            )
        }
        /**
         * Receives the copied flag as AnimatedContent's target state: true shows the check icon
         * with the first string, false shows the copy icon with the second, so the content swaps
         * when the flag flips.
         */
        internal val copyState: @Composable (AnimatedContentScope.(Boolean) -> Unit) = { copied ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentDescription is null because the Text beside it carries the label for
                // accessibility.
                Icon(
                    imageVector = if (copied) Lucide.Check else Lucide.Copy,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                // Puts a 4dp gap between the 16dp icon and the text.
                Spacer(Modifier.width(4.dp))
                Text(
                    text = if (copied) "\u06a9\u067e\u06cc \u0634\u062f" else "\u06a9\u067e\u06cc",
                )
            }
        }
        /**
         * Same RowScope content type as the other button labels, written without the outer
         * parentheses; both forms declare the same function type.
         */
        internal val backToCenterLabel: @Composable RowScope.() -> Unit = {
            Text("\u0628\u0627\u0632\u06af\u0634\u062a \u0628\u0647 \u0635\u0641\u062d\u0647 \u0645\u0631\u06a9\u0632")
        }

    }
}
