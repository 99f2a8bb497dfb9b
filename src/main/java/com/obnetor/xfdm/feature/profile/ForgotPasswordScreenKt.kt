/*
 * Renders a password-reset flow in three stages: enter the email, enter the code with a new
 * password, then a confirmation. ForgotPasswordScreen holds no form data of its own. Every field,
 * flag and message comes from ForgotPasswordUiState, and every edit or click is passed out through
 * a callback, so the caller has to feed updated state back in. The screen chooses a panel by
 * state.stage and fades between panels when the stage changes. Its only local state is the
 * predictive back gesture progress, which slides and dims the whole surface while the user drags
 * back.
 */
package com.obnetor.xfdm.feature.profile

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmCodeInput
import com.obnetor.xfdm.core.ui.component.XfdmStateFade
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication

import icons.IconResources

import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

/**
 * Stateless entry point. Passing a null onBackClick removes the back icon and the back link on the
 * email panel, and also disables the predictive back handler. Back handling is then left to
 * whatever is beneath this screen.
 */
@Composable
internal fun ForgotPasswordScreen(
    state: ForgotPasswordUiState,
    onEmailChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onTogglePasswordVisibility: () -> Unit,
    onToggleConfirmPasswordVisibility: () -> Unit,
    onSendCode: () -> Unit,
    onConfirm: () -> Unit,
    onRestart: () -> Unit,
    onCompleted: () -> Unit,
    modifier: Modifier = Modifier,
    onBackClick: (() -> Unit)? = null,
) {
    // Read once here, so the panels below read their own copy from AppTheme.
    val colors = AppTheme.extendedColors
    // Raw gesture progress from the back events, from 0 when idle to 1 at full drag. It is written
    // only inside the back handler and is reset to 0 in its finally block.
    var predictiveBackProgress by remember { mutableFloatStateOf(0f) }
    // Smooths the raw value over 150 ms so jumpy gesture events do not jerk the surface. Because
    // it is animated, the reset to 0 after a gesture slides the screen back instead of snapping
    // it.
    val animatedPredictiveBackProgress by
        animateFloatAsState(
            targetValue = predictiveBackProgress,
            animationSpec =
                tween(
                    durationMillis = 150,
                    easing = MotionTokens.standardEasing,
                ),
            label = "forgot-password-predictive-back-progress",
        )

    // Follows the back gesture progress; it is reset whether the gesture completes or is cancelled.
    PredictiveBackHandler(enabled = onBackClick != null) { backEvent ->
        try {
            // Suspends until the gesture ends. The flow completes normally when the user commits
            // the back gesture and throws a cancellation when the user aborts it.
            backEvent.collect { event ->
                predictiveBackProgress = event.progress
            }
            // Reached only when collect returns normally, which means a committed gesture. On a
            // cancelled gesture the exception skips this call and goes straight to the finally
            // block.
            onBackClick?.invoke()
        } finally {
            // Runs for both outcomes, so a cancelled drag never leaves the screen shifted or
            // faded.
            predictiveBackProgress = 0f
        }
    }

    Surface(
        modifier =
            modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Offset and fade grow linearly with progress. At 0.5 the surface moves right
                    // by 24 dp in pixels and alpha is 1 - 0.06 = 0.94. At 1.0 it moves 48 dp and
                    // alpha is 0.88. The dp value is converted inside the layer block because the
                    // conversion needs the density there.
                    translationX = 48.dp.toPx() * animatedPredictiveBackProgress
                    alpha = 1f - (animatedPredictiveBackProgress * 0.12f)
                },
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The top inset and the keyboard padding are applied before verticalScroll, so they shrink
        // the scroll viewport instead of scrolling away. The fields can then be scrolled into view
        // above the keyboard. The later padding sits inside the scrolled content.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = SpacingTokens.screenPadding)
                    .padding(
                        top = SpacingTokens.fieldGap,
                        bottom = SpacingTokens.fieldGap,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Same null check that enables the gesture handler, so the icon, the gesture and the
            // email panel's return link either all exist or none do.
            if (onBackClick != null) {
                Icon(
                    painter = painterResource(IconResources.backIconRes),
                    contentDescription = "返回",
                    modifier =
                        Modifier
                            .size(22.dp)
                            .debouncedClickableNoIndication(
                                onClick = onBackClick,
                            ),
                    tint = colors.text2,
                )
            }
            // The stage value itself is the content key, so each change of state.stage runs one
            // fade. Changes to the fields inside the same stage only recompose the current panel.
            XfdmStateFade(
                targetState = state.stage,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = SpacingTokens.screenPadding),
                contentKey = { stage -> stage },
            ) { stage ->
                when (stage) {
                    // The email panel receives onBackClick so it can show its own return link
                    // under the send button.
                    ForgotPasswordStage.EnterEmail ->
                        EmailPanel(
                            state = state,
                            onEmailChange = onEmailChange,
                            onSendCode = onSendCode,
                            onBackClick = onBackClick,
                        )

                    // The resend link on this panel is wired to onRestart. Resending does exactly
                    // what the caller does for a restart; this screen has no separate resend path.
                    ForgotPasswordStage.EnterCode ->
                        CodePanel(
                            state = state,
                            onCodeChange = onCodeChange,
                            onPasswordChange = onPasswordChange,
                            onConfirmPasswordChange = onConfirmPasswordChange,
                            onTogglePasswordVisibility = onTogglePasswordVisibility,
                            onToggleConfirmPasswordVisibility = onToggleConfirmPasswordVisibility,
                            onConfirm = onConfirm,
                            onResend = onRestart,
                        )

                    // The final stage gets only onCompleted. It has no back icon handling of its
                    // own beyond the one rendered above the fade.
                    ForgotPasswordStage.Done ->
                        DonePanel(onBackToLogin = onCompleted)
                }
            }
        }
    }
}

/**
 * First stage. The email field is disabled while a request is in flight, and the send button
 * follows state.isStepValid rather than any check made here.
 */
@Composable
private fun EmailPanel(
    state: ForgotPasswordUiState,
    onEmailChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onBackClick: (() -> Unit)?,
) {
    // Read once and shared by the title, subtitle and return link below.
    val colors = AppTheme.extendedColors
    val bodyMedium: TextStyle = MaterialTheme.typography.bodyMedium

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "找回密码",
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // Text only. The code length this message states is not enforced anywhere in this panel.
        Text(
            text = "输入注册邮箱，我们会发送 6 位验证码",
            modifier = Modifier.padding(top = SpacingTokens.bodyGap),
            color = colors.text2,
            style = bodyMedium,
        )

        // Email input. Its value and every edit go through state.email and onEmailChange, so what
        // is typed appears only after the caller updates state.
        LoginTextField(
            value = state.email,
            onValueChange = onEmailChange,
            placeholder = "邮箱地址",
            leadingIconRes = IconResources.mailIconRes,
            modifier = Modifier.padding(top = SpacingTokens.fieldGap),
            enabled = !state.isSubmitting,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )

        // Shown only when the state carries a message. A null errorMessage removes the row
        // entirely instead of leaving an empty gap.
        state.errorMessage?.let { message ->
            Text(
                text = message,
                modifier = Modifier.padding(top = SpacingTokens.errorGap),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // The label switches to the sending text while isSubmitting is true. Whether the button is
        // enabled still comes only from isStepValid.
        XfdmButton(
            text = if (state.isSubmitting) "发送中..." else "发送验证码",
            onClick = onSendCode,
            modifier = Modifier.padding(top = SpacingTokens.screenPadding).fillMaxWidth(),
            size = XfdmButtonSize.Large,
            colors = com.obnetor.xfdm.core.ui.component.ButtonStyles.primary(),
            enabled = state.isStepValid,
        )

        // The return link calls the same onBackClick as the top icon and the back gesture. It is
        // hidden along with them when the callback is null.
        if (onBackClick != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.screenPadding),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Plain prompt text with no click handler. Only the following text is clickable.
                Text(
                    text = "想起来了？",
                    color = colors.text2,
                    style = bodyMedium,
                )
                Text(
                    text = "返回登录",
                    style = bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.debouncedClickableNoIndication(onClick = onBackClick),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Second stage: the code plus a new password entered twice. Like the email panel, it validates
 * nothing itself. The button follows isStepValid, and all three inputs lock while isSubmitting is
 * true.
 */
@Composable
private fun CodePanel(
    state: ForgotPasswordUiState,
    onCodeChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onTogglePasswordVisibility: () -> Unit,
    onToggleConfirmPasswordVisibility: () -> Unit,
    onConfirm: () -> Unit,
    onResend: () -> Unit,
) {
    val colors = AppTheme.extendedColors
    // Shared by the subtitle and the resend row.
    val bodyMedium: TextStyle = MaterialTheme.typography.bodyMedium
    val displayEmail = state.sentToMaskedEmail ?: state.email.trim()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative circle behind the mail icon. The icon has a null content description, so
        // screen readers skip it.
        Box(
            modifier =
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(colors.brandSubtle4),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(IconResources.mailIconRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Text(
            text = "输入验证码",
            modifier = Modifier.padding(top = SpacingTokens.titleGap),
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The address is inserted into the message as given, with no further masking here.
        Text(
            text = "如果 $displayEmail 已注册，验证码邮件正在路上",
            modifier = Modifier.padding(top = SpacingTokens.bodyGap),
            color = colors.text2,
            textAlign = TextAlign.Center,
            style = bodyMedium,
        )
        Text(
            text = "没收到？请检查垃圾邮件箱。",
            modifier = Modifier.padding(top = SpacingTokens.tinyGap),
            color = colors.text3,
            style = MaterialTheme.typography.labelSmall,
        )

        // Groups the three inputs with a fixed titleGap between them, separate from the centred
        // column around them.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.titleGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // isError is true whenever any errorMessage is present. An error that concerns the
            // passwords therefore also marks the code input as failed.
            XfdmCodeInput(
                value = state.code,
                onValueChange = onCodeChange,
                enabled = !state.isSubmitting,
                isError = state.errorMessage != null,
                contentDescription = "6 位验证码",
            )

            // The new password and the confirm field have separate visibility flags and toggles.
            // Revealing one does not reveal the other.
            LoginTextField(
                value = state.password,
                onValueChange = onPasswordChange,
                placeholder = "新密码（至少 8 位）",
                leadingIconRes = IconResources.lockIconRes,
                enabled = !state.isSubmitting,
                isPassword = true,
                isPasswordVisible = state.isPasswordVisible,
                onToggleVisibility = onTogglePasswordVisibility,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )

            // Whether this value matches the password above is not checked here. Any mismatch only
            // reaches the user through errorMessage or isStepValid.
            LoginTextField(
                value = state.confirmPassword,
                onValueChange = onConfirmPasswordChange,
                placeholder = "再次输入新密码",
                leadingIconRes = IconResources.lockIconRes,
                enabled = !state.isSubmitting,
                isPassword = true,
                isPasswordVisible = state.isConfirmPasswordVisible,
                onToggleVisibility = onToggleConfirmPasswordVisibility,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
        }

        // Same errorMessage as the code input's error flag, shown once below all three fields at
        // full width.
        state.errorMessage?.let { message ->
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.errorGap),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // Disabled whenever isStepValid is false. This is the same flag the email stage reads, so
        // its meaning depends on the current stage.
        XfdmButton(
            text = if (state.isSubmitting) "重置中..." else "重置密码",
            onClick = onConfirm,
            modifier = Modifier.padding(top = SpacingTokens.screenPadding).fillMaxWidth(),
            size = XfdmButtonSize.Large,
            colors = com.obnetor.xfdm.core.ui.component.ButtonStyles.primary(),
            enabled = state.isStepValid,
        )

        // Static notice shown on every render of this stage, whatever the state.
        Text(
            text = "重置成功后所有设备都需要重新登录",
            modifier = Modifier.padding(top = SpacingTokens.titleGap),
            color = colors.text3,
            style = MaterialTheme.typography.labelMedium,
        )

        // This row has no condition, so the resend link is shown throughout this stage, including
        // while a request is submitting.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.screenPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "验证码失效了？",
                color = colors.text2,
                style = bodyMedium,
            )
            Text(
                text = "重新发送",
                style = bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.debouncedClickableNoIndication(onClick = onResend),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Terminal stage. It reads no state at all and offers a single action, the screen's onCompleted.
 */
@Composable
private fun DonePanel(
    onBackToLogin: () -> Unit,
) {
    val colors = AppTheme.extendedColors

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Uses the success colour at 15% alpha for the circle and at full strength for the check
        // mark, so both follow the theme's success colour.
        Box(
            modifier =
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(colors.success.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(IconResources.checkIconRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colors.success,
            )
        }
        Text(
            text = "密码已重置",
            modifier = Modifier.padding(top = SpacingTokens.titleGap),
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "所有设备的登录状态已退出，请使用新密码重新登录。",
            modifier = Modifier.padding(top = SpacingTokens.bodyGap),
            color = colors.text2,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // No enabled argument is passed here, unlike the other two panels, so this button does not
        // follow isStepValid or isSubmitting.
        XfdmButton(
            text = "返回登录",
            onClick = onBackToLogin,
            modifier = Modifier.padding(top = SpacingTokens.screenPadding).fillMaxWidth(),
            size = XfdmButtonSize.Large,
            colors = com.obnetor.xfdm.core.ui.component.ButtonStyles.primary(),
        )
    }
}
