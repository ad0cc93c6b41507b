/*
 * Shows styled toasts through a Material SnackbarHostState. Callers pass a UiMessage or a preset,
 * and showToast wraps the text, action label and style in ToastyVisuals. ToastyHost reads that
 * style back to choose the colour and icon. The show functions suspend until the toast leaves.
 */
package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import xyz.garrira.javid.belvirio.ui.theme.SuccessColor
import xyz.garrira.javid.belvirio.ui.theme.WarningColor

/** The look of a toast: its colour and icon. */
enum class ToastyStyle { SUCCESS, ERROR, INFO, WARNING }

/** The styles offered to the text form of [showToasty]. */
enum class ToastyPreset(val style: ToastyStyle) { ERROR(ToastyStyle.ERROR), INFO(ToastyStyle.INFO) }

/** A toast's text with its style. */
data class UiMessage(val text: String, val style: ToastyStyle) {
    companion object {
        fun success(text: String) = UiMessage(text, ToastyStyle.SUCCESS)
        fun error(text: String) = UiMessage(text, ToastyStyle.ERROR)
        fun info(text: String) = UiMessage(text, ToastyStyle.INFO)
        fun warning(text: String) = UiMessage(text, ToastyStyle.WARNING)
    }
}

/** What [ToastyHost] draws: the snackbar data plus the toast's style. */
private class ToastyVisuals(
    override val message: String,
    override val actionLabel: String?,
    val style: ToastyStyle,
) : SnackbarVisuals {
    /**
     * No close button: a toast leaves by timeout or through its action.
     */
    override val withDismissAction: Boolean get() = false
    /**
     * A toast with an action stays Long so there is time to tap it; a plain one is Short.
     */
    override val duration: SnackbarDuration
        get() = if (actionLabel == null) SnackbarDuration.Short else SnackbarDuration.Long
}

/** Shows [message] in the toast host and suspends until it is gone. */
suspend fun SnackbarHostState.showToasty(message: UiMessage) {
    // Passes no action label and no callback, so this toast always uses the Short duration.
    showToast(message.text, null, message.style, null)
}

/** Shows [text] in the style of [preset]. */
suspend fun SnackbarHostState.showToasty(text: String, preset: ToastyPreset) {
    // Only ERROR and INFO presets exist, so this form cannot show SUCCESS or WARNING.
    showToast(text, null, preset.style, null)
}

/** Shows [text]; with [actionText], a tap on the action runs [action]. */
suspend fun SnackbarHostState.showToast(
    text: String,
    actionText: String?,
    style: ToastyStyle,
    action: (() -> Unit)?,
) {
    // showSnackbar resumes with ActionPerformed only when the action button was tapped. The action
    // then runs in the caller's coroutine after the toast is gone. On timeout it never runs.
    if (showSnackbar(ToastyVisuals(text, actionText, style)) == SnackbarResult.ActionPerformed) {
        action?.invoke()
    }
}

/** Draws the toasts of [hostState], one at a time, below the status bar. */
@Composable
fun ToastyHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) {
    SnackbarHost(hostState, modifier.statusBarsPadding()) { data ->
        val style = (data.visuals as? ToastyVisuals)?.style ?: ToastyStyle.INFO
        // Visuals that are not ToastyVisuals, such as those from a plain showSnackbar call, get
        // the INFO style.
        val (color, icon) = styleLook(style)
        // The surface stays neutral; only the icon and action text take the style colour. Width is
        // capped at 480 dp on wide screens.
        Surface(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).widthIn(max = 480.dp),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            shadowElevation = 6.dp,
        ) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = color)
                Spacer(Modifier.width(10.dp))
                // A weight without fill lets the text shrink to leave room for the action button,
                // but it does not stretch a short text.
                Text(data.visuals.message, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium)
                // performAction makes showSnackbar in showToast return ActionPerformed, which then
                // invokes the callback.
                data.visuals.actionLabel?.let { label ->
                    TextButton(onClick = { data.performAction() }) { Text(label, color = color) }
                }
            }
        }
    }
}

/**
 * Composable because ERROR and INFO read theme colours; SUCCESS and WARNING use fixed colours from
 * the theme package.
 */
@Composable
private fun styleLook(style: ToastyStyle): Pair<Color, ImageVector> = when (style) {
    ToastyStyle.SUCCESS -> SuccessColor to Icons.Rounded.CheckCircle
    ToastyStyle.ERROR -> MaterialTheme.colorScheme.error to Icons.Rounded.Error
    ToastyStyle.INFO -> MaterialTheme.colorScheme.primary to Icons.Rounded.Info
    ToastyStyle.WARNING -> WarningColor to Icons.Rounded.Warning
}
