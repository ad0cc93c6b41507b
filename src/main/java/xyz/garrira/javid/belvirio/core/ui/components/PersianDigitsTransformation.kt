package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import xyz.garrira.javid.belvirio.core.utils.toPersianDigits

/**
 * Shows a field's ASCII digits as Persian digits while its value keeps the typed ones. One
 * character maps to one, so cursor offsets are unchanged.
 */
val persianDigits: VisualTransformation = VisualTransformation { text ->
    TransformedText(AnnotatedString(text.text.toPersianDigits()), OffsetMapping.Identity)
}
