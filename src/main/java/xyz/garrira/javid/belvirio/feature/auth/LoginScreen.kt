/*
 * Shows a three-step sign-in screen whose content is driven entirely by LoginViewModel state. The
 * screen reads state.step to choose which step composable to show, and every user action goes
 * straight back to the model. Two effects react to the model: one calls onSignedIn when
 * state.signedIn turns true, and the other turns each message from the errors flow into a reject
 * haptic and an error toast. Back presses from the system and from the top bar share one handler,
 * which asks the model to step back and leaves the screen only when back() returns false.
 */
package xyz.garrira.javid.belvirio.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign

import org.koin.compose.viewmodel.koinViewModel

import xyz.garrira.javid.belvirio.core.ui.components.OtpCodeField
import xyz.garrira.javid.belvirio.core.ui.components.ToastyHost
import xyz.garrira.javid.belvirio.core.ui.components.UiMessage
import xyz.garrira.javid.belvirio.core.ui.components.persianDigits
import xyz.garrira.javid.belvirio.core.ui.components.showToasty
import xyz.garrira.javid.belvirio.core.utils.SystemBackHandler
import xyz.garrira.javid.belvirio.core.utils.rememberReducedMotion
import xyz.garrira.javid.belvirio.feature.booking.LocalReducedMotion
import xyz.garrira.javid.belvirio.feature.booking.StepScaffold
import xyz.garrira.javid.belvirio.feature.booking.StepTitle
import xyz.garrira.javid.belvirio.feature.booking.enterStagger
import xyz.garrira.javid.belvirio.feature.booking.ltrInput
import xyz.garrira.javid.belvirio.feature.booking.rememberAutoFocus
import xyz.garrira.javid.belvirio.feature.businessDetail.TopBar
import xyz.garrira.javid.belvirio.feature.discovery.Radius
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

// Sign-in flow: phone number → SMS code → name.
@Composable
fun LoginScreen(
    onNavigateBack: () -> Unit,
    onSignedIn: () -> Unit,
    viewModel: LoginViewModel = koinViewModel(),
) {
    // Any change to the model's state recomposes the screen, and the step, busy flag and field
    // values are all read from this snapshot.
    val state by viewModel.state.collectAsState()
    // Remembered so that queued toasts survive recomposition; ToastyHost below shows what is
    // queued here.
    val snackbarState = remember { SnackbarHostState() }
    val haptic = LocalHapticFeedback.current

    // Keyed on signedIn, so the effect runs on first composition and on every change of the flag,
    // but it only calls onSignedIn when the flag is true.
    LaunchedEffect(state.signedIn) {
        if (state.signedIn) onSignedIn()
    }

    // Keyed on Unit, so the collector starts once and is cancelled only when the screen leaves
    // composition; each error gets a reject haptic before its toast.
    LaunchedEffect(Unit) {
        viewModel.errors.collect { message ->
            haptic.performHapticFeedback(HapticFeedbackType.Reject)
            snackbarState.showToasty(UiMessage.error(message))
        }
    }

    // Steps back inside the flow first; leaves the screen when the model has no earlier step.
    val handleBack = {
        if (!viewModel.back()) onNavigateBack()
    }
    // System back uses the same handler as the top bar, so both go back one step inside the flow
    // before leaving the screen.
    SystemBackHandler {
        handleBack()
    }

    // Descendants that read LocalReducedMotion get the value remembered here.
    CompositionLocalProvider(LocalReducedMotion provides rememberReducedMotion()) {
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                TopBar(
                    title = "ورود یا ثبت‌نام",
                    showDivider = false,
                    onBack = handleBack,
                )
                // Only the current step is composed. Switching steps disposes the old step and its
                // remembered focus requester, so the new step's rememberAutoFocus starts fresh.
                when (state.step) {
                    LoginStep.PHONE -> PhoneStep(state, viewModel)
                    LoginStep.CODE -> CodeStep(state, viewModel)
                    LoginStep.NAME -> NameStep(state, viewModel)
                }
            }
            // ToastyHost is declared after the Column in the same Box, so toasts draw over the
            // step content.
            ToastyHost(snackbarState)
        }
    }
}

/**
 * The call-to-action is enabled only while model.isPhoneValid is true, and it shows loading while
 * state.busy is set.
 */
@Composable
private fun PhoneStep(
    state: LoginState,
    model: LoginViewModel,
) {
    val phoneFocus = rememberAutoFocus()
    StepScaffold(
        ctaLabel = "دریافت کد",
        ctaEnabled = model.isPhoneValid,
        loading = state.busy,
        onContinue = model::sendCode,
    ) {
        StepTitle(
            title = "شماره موبایل",
            subtitle = "کد تایید برایتان پیامک می‌شود",
        )
        // The error shows only once 11 characters are typed and the model rejects them; for
        // example, 10 characters never show an error, so the user is not flagged while still
        // typing. persianDigits changes only how the digits are displayed, and state.phone keeps
        // the characters as typed.
        OutlinedTextField(
            value = state.phone,
            onValueChange = model::setPhone,
            modifier = Modifier.fillMaxWidth().focusRequester(phoneFocus).enterStagger(index = 1),
            placeholder = { Text("09xxxxxxxxx") },
            isError = state.phone.length == 11 && !model.isPhoneValid,
            supportingText =
                if (state.phone.length == 11 && !model.isPhoneValid) {
                    { Text("شماره موبایل درست نیست") }
                } else {
                    // With null there is no supporting line under the field.
                    null
                },
            visualTransformation = persianDigits,
            textStyle = ltrInput,
            singleLine = true,
            keyboardOptions =
                KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Done,
                ),
            keyboardActions =
                KeyboardActions(
                    onDone = {
                        model.sendCode()
                    },
                ),
            shape = Radius.md,
        )
        // Index 2 makes this note enter after the phone field, which uses index 1.
        Text(
            text = "با ادامه، شرایط و حریم خصوصی را می‌پذیرید.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().enterStagger(index = 2),
        )
    }
}

@Composable
private fun CodeStep(
    state: LoginState,
    model: LoginViewModel,
) {
    val codeFocus = rememberAutoFocus()
    // The call-to-action stays disabled until the code holds exactly OTP_LENGTH characters.
    StepScaffold(
        ctaLabel = "تایید و ورود",
        ctaEnabled = state.code.length == OTP_LENGTH,
        loading = state.busy,
        onContinue = model::verifyCode,
    ) {
        // Only the displayed copy of the phone number is converted to Persian digits.
        StepTitle(
            title = "کد تایید",
            subtitle = "کد پیامک‌شده به ${state.phone.toPersianDigits()}",
        )
        // The sixth digit submits on its own (LoginViewModel.setCode); onDone also submits from the
        // keyboard's Done key.
        OtpCodeField(
            code = state.code,
            onCodeChange = model::setCode,
            length = OTP_LENGTH,
            modifier = Modifier.enterStagger(index = 1),
            focusRequester = codeFocus,
            onDone = { model.verifyCode() },
        )
        Row(
            modifier = Modifier.enterStagger(index = 2),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Resend is enabled only when no request is busy and the resendIn countdown has
            // reached 0. While resendIn is positive, for example 42, the label shows those
            // remaining seconds.
            TextButton(
                onClick = model::resend,
                enabled = !state.busy && state.resendIn == 0,
            ) {
                Text(
                    if (state.resendIn > 0) {
                        "ارسال دوباره (${state.resendIn.toString().toPersianDigits()} ثانیه)"
                    } else {
                        "ارسال دوباره"
                    }
                )
            }
            // Calls model.back() and ignores its result, so this button moves to an earlier step
            // but never leaves the screen the way handleBack can.
            TextButton(onClick = { model.back() }, enabled = !state.busy) {
                Text("تغییر شماره")
            }
        }
    }
}

@Composable
private fun NameStep(
    state: LoginState,
    model: LoginViewModel,
) {
    val nameFocus = rememberAutoFocus()
    // isNotBlank keeps the call-to-action disabled for an empty name or one made only of spaces,
    // such as "  ".
    StepScaffold(
        ctaLabel = "ثبت‌نام و ورود",
        ctaEnabled = state.name.isNotBlank(),
        loading = state.busy,
        onContinue = model::register,
    ) {
        StepTitle(title = "خوش آمدید", subtitle = "مرکز نوبت را با این نام می‌بیند")
        // The keyboard's Done key calls register directly, alongside the call-to-action button.
        OutlinedTextField(
            value = state.name,
            onValueChange = model::setName,
            modifier = Modifier.fillMaxWidth().focusRequester(nameFocus).enterStagger(index = 1),
            placeholder = { Text("نام و نام خانوادگی") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions =
                KeyboardActions(
                    onDone = {
                        model.register()
                    },
                ),
            shape = Radius.md,
        )
    }
}
