/*
 * Renders a fixed number of boxed OTP digits over one invisible BasicTextField that takes all
 * keyboard input. Each edit is converted with toEnglishDigits, stripped of non-digits, cut to
 * [length] and passed to [onCodeChange] only when it differs from [code]. The parent owns the code
 * string, and nothing appears in the boxes until it passes the new value back. OtpCodeField
 * derives caret position, completion and error state from that string and hands them to one OtpBox
 * per position, which animates colour, scale and digit changes; Caret blinks inside the empty
 * active box. LocalReducedMotion turns off the shake, focus spring, completion wave and digit
 * bursts.
 */
package xyz.garrira.javid.belvirio.core.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.garrira.javid.belvirio.core.utils.toEnglishDigits
import xyz.garrira.javid.belvirio.core.utils.toPersianDigits
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion

/**
 * Animated, boxed OTP entry. A single hidden text field owns keyboard input; the digits are
 * rendered into individual boxes that each:
 *   • spring-scale + glow + tint while focused (caret box),
 *   • burst in with a scale/slide on entry, and
 *   • play a staggered scale "wave" pulse when the code completes.
 *
 * [LocalReducedMotion] collapses the decorative springs/pulse; the genuine content changes
 * (appearing/clearing) still apply quickly so the field stays legible.
 *
 * Digits are shown in Persian; input is normalised to English digits.
 */
@Composable
fun OtpCodeField(
    code: String,
    onCodeChange: (String) -> Unit,
    length: Int,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = remember { FocusRequester() },
    isError: Boolean = false,
    onDone: () -> Unit = {},
) {
    // Read during composition, so the LaunchedEffect below uses the value from the composition in
    // which [code] last changed.
    val reducedMotion = LocalReducedMotion.current
    val density = LocalDensity.current

    // Drive focus from the field so each box can show its caret/glow state.
    var focused by remember { mutableStateOf(false) }
    // Rebuilt on every composition with the selection pinned after the last character, so the
    // caret always sits at the end and typing or backspace acts on the end of the code.
    val fieldValue = TextFieldValue(text = code, selection = TextRange(code.length))

    // Combined error = [isError] OR a rejected full-length code (fed back through
    // [code] by the parent). The wave plays on completion; a wrong full code shakes + tints error.
    var previous by remember { mutableStateOf(code) }
    // Local rejection flag kept apart from [isError], so the parent's error flag and the
    // self-detected rejection are combined only in showError.
    var rejected by remember { mutableStateOf(false) }
    // Holds the shake offset in dp; the Box below scales it by density to get pixels.
    val shakeX = remember { Animatable(0f) }

    // Keyed on [code]: a new value cancels any running shake or delay and starts a fresh check
    // against the previous value.
    LaunchedEffect(code) {
        // Must be read before previous is overwritten. With length 6, going from "123456" to ""
        // counts as a rejection, but going from "123456" to "12345" (one backspace) does not,
        // because the code is not empty.
        val wasFull = previous.length == length
        previous = code
        when {
            // A code that had filled the field collapsed back to empty => the parent rejected it.
            wasFull && code.isEmpty() -> {
                rejected = true
                if (!reducedMotion) {
                    shakeX.animateTo(
                        0f,
                        animationSpec = keyframes {
                            // The keyframe offsets swing left and right with shrinking amplitude
                            // and end at the 0f target, so the row settles back where it started.
                            durationMillis = 420
                            -14f at 60
                            12f at 120
                            -9f at 180
                            7f at 240
                            -4f at 300
                            2f at 360
                        },
                    )
                }
                // animateTo suspends, so this delay starts after the shake ends: the error tint
                // lasts about 420 + 700 ms normally and 700 ms under reduced motion.
                kotlinx.coroutines.delay(700)
                rejected = false
            }
            // The first digit typed after a rejection clears the tint at once, even during the
            // delay above.
            code.isNotEmpty() -> rejected = false
        }
    }

    // True only when every box is filled; this drives both the caret rule and the completion wave.
    val completing = code.length == length
    val showError = isError || rejected

    // OTP is a fixed-width, direction-less numeric row: pin LTR so typed order never mirrors.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // translationX = shakeX × density. For example, the -14 keyframe at density 2.75 moves the
        // whole row about 38.5 px left, with no effect on layout.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .graphicsLayer { translationX = shakeX.value * density.density },
        ) {
            // Visual boxes.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // getOrNull gives null for every position at or beyond code.length, and such boxes
                // render as empty.
                repeat(length) { index ->
                    val char = code.getOrNull(index)
                    // The caret sits on the next empty position. With length 4, code "12" puts it
                    // on index 2, and a full code "1234" keeps it on the last box, index 3.
                    val isCaret = focused && (index == code.length || (completing && index == length - 1))
                    // waveDelay is index × 45 ms when full, so with 6 boxes the last pulse starts
                    // 225 ms after the first. Otherwise it is -1, which OtpBox treats as no wave.
                    OtpBox(
                        digit = char,
                        active = isCaret,
                        error = showError,
                        waveDelay = if (completing) index * 45 else -1, // >=0 => play wave after delay
                        reduced = reducedMotion,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // The real (invisible, focusable) input on top.
            BasicTextField(
                value = fieldValue,
                onValueChange = { v ->
                    val digits = v.text.toEnglishDigits().filter { it.isDigit() }.take(length)
                    if (digits != code) onCodeChange(digits)
                },
                modifier = Modifier
                    .matchParentSize()
                    .alpha(0f)
                    .focusRequester(focusRequester)
                    .onFocusChanged { focused = it.isFocused },
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.Transparent),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                singleLine = true,
                interactionSource = remember { MutableInteractionSource() },
                cursorBrush = SolidColor(Color.Transparent),
            )
        }
    }
}

/**
 * Draws one digit cell: border, fill, border width, focus scale and glow animate towards targets
 * derived from the error, active and digit flags. A keyed effect plays the completion pulse, and
 * AnimatedContent swaps the digit, or the caret when the cell is empty and active.
 */
@Composable
private fun OtpBox(
    digit: Char?,
    active: Boolean,
    error: Boolean,
    waveDelay: Int,
    reduced: Boolean,
    modifier: Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(16.dp)

    // Tokens drive everything; error is an *override*, never a permanent colour.
    val borderColor by animateColorAsState(
        targetValue = when {
            // Priority is error, then active, then filled, then empty, so an error overrides focus
            // and content while it lasts.
            error -> scheme.error
            active -> scheme.primary
            digit != null -> scheme.primary.copy(alpha = 0.45f)
            else -> scheme.outlineVariant
        },
        animationSpec = tween(220),
        label = "otpBorder",
    )
    // The translucent fills are later composited over scheme.surface, so the cell colour does not
    // depend on what lies behind the field.
    val fill by animateColorAsState(
        targetValue = when {
            error -> scheme.errorContainer.copy(alpha = 0.55f)
            active -> scheme.primary.copy(alpha = 0.08f)
            digit != null -> scheme.primaryContainer.copy(alpha = 0.45f)
            else -> scheme.surfaceVariant.copy(alpha = 0.45f)
        },
        animationSpec = tween(220),
        label = "otpFill",
    )
    val borderWidth by animateDpAsState(
        targetValue = if (active || error) 2.dp else 1.dp,
        animationSpec = tween(180),
        label = "otpBorderW",
    )

    // Focus spring (decorative -> suppressed under reduced motion).
    val focusScale by animateFloatAsState(
        targetValue = if (active && !reduced) 1.06f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "otpLift",
    )
    // Unlike focusScale, the glow does not check [reduced]; it still fades in on the active box
    // under reduced motion.
    val glowElevation by animateDpAsState(
        targetValue = if (active) 6.dp else 0.dp,
        animationSpec = tween(200),
        label = "otpElev",
    )

    // Wave ripple on completion: a brief overshoot pulse, staggered per box.
    val wave = remember { Animatable(1f) }
    // Keyed on waveDelay, so the pulse fires when the code becomes full (-1 changes to index × 45)
    // and not again while it stays full.
    androidx.compose.runtime.LaunchedEffect(waveDelay) {
        if (waveDelay < 0 || reduced) return@LaunchedEffect
        kotlinx.coroutines.delay(waveDelay.toLong())
        // The box overshoots to 1.12 over 110 ms, then springs back to exactly 1, so the pulse
        // leaves no lasting scale.
        wave.animateTo(1.12f, tween(110))
        wave.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
    }

    Box(
        modifier = modifier
            .aspectRatio(0.86f)
            .graphicsLayer {
                // Focus and wave scales multiply. On a full code the focused last box can briefly
                // reach about 1.06 × 1.12 ≈ 1.19.
                val scale = focusScale * wave.value
                scaleX = scale
                scaleY = scale
            }
            .shadow(
                elevation = glowElevation,
                shape = shape,
                ambientColor = scheme.primary,
                spotColor = scheme.primary,
            )
            .background(fill.compositeOver(scheme.surface), shape)
            .border(borderWidth, borderColor, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The transition is chosen by the new state. A digit arriving slides up from half its
        // height below while growing from 0.4. A digit cleared to null shrinks to 0.4 and drifts
        // up a third of its height while fading out.
        AnimatedContent(
            targetState = digit,
            transitionSpec = {
                if (reduced) {
                    // Under reduced motion every change is a plain 90 ms crossfade, so digits
                    // still appear and clear quickly.
                    fadeIn(tween(90)) togetherWith fadeOut(tween(90))
                } else if (targetState != null) {
                    // burst in: slide up + scale up from small
                    (slideInVertically(spring(dampingRatio = 0.55f, stiffness = 400f)) { it / 2 } +
                        scaleIn(spring(dampingRatio = 0.5f, stiffness = 1500f), initialScale = 0.4f) +
                        fadeIn(tween(120))) togetherWith fadeOut(tween(80))
                } else {
                    // Used when the box goes empty: the incoming content, the caret or nothing,
                    // fades in while the old digit shrinks away.
                    fadeIn(tween(120)) togetherWith
                        (scaleOut(tween(140), targetScale = 0.4f) + slideOutVertically(tween(140)) { -it / 3 } +
                            fadeOut(tween(140)))
                }
            },
            label = "otpDigit",
        ) { ch ->
            if (ch != null) {
                // The stored digit is shown through toPersianDigits, and the text takes the error
                // colour while error is set.
                Text(
                    text = ch.toString().toPersianDigits(),
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontWeight = FontWeight.Bold,
                        fontSize = 26.sp,
                    ),
                    color = if (error) scheme.error else scheme.onSurface,
                )
            } else if (active) {
                // Empty active box shows the caret.
                Caret(reduced = reduced)
            }
        }
    }
}

/** Blinking caret; freezes to a solid bar under reduced motion. */
@Composable
private fun Caret(reduced: Boolean) {
    // Under reduced motion the caret is a solid bar and no infinite transition is created.
    val alpha = if (reduced) {
        1f
    } else {
        val t = rememberInfiniteTransition(label = "caret")
        // Alpha fades from 1 to 0 and back in reverse mode; each 530 ms fade starts after a 200 ms
        // delay.
        val a by t.animateFloat(
            initialValue = 1f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(tween(530, 200), RepeatMode.Reverse),
            label = "caretAlpha",
        )
        a
    }
    // Draws a thin 2 × 26 dp bar in the primary colour, with the animated alpha applied before the
    // background so the whole bar blinks.
    Box(
        modifier = Modifier
            .width(2.dp)
            .height(26.dp)
            .alpha(alpha)
            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(1.dp)),
    )
}
