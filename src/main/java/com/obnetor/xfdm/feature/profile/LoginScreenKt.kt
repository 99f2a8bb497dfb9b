/*
 * Renders a stateless sign-in and sign-up form whose every value comes from a LoginUiState, and
 * whose every edit, toggle, mode switch and submit goes back out through a callback. The caller
 * must feed updated state back in before any field, checkbox or mode visibly changes. LoginScreen
 * picks the layout from state.mode and fades between the two variants. The field groups are in
 * SignInFields and SignUpFields, and both build on LoginTextField. The only state held locally is
 * the predictive-back progress. It slides and dims the whole surface while a back gesture is in
 * flight, and only when an onBackClick is supplied.
 */
package com.obnetor.xfdm.feature.profile

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.ButtonStyles
import com.obnetor.xfdm.core.ui.component.XfdmCheckbox
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.core.ui.component.XfdmTextField
import com.obnetor.xfdm.core.ui.component.XfdmStateFade

import icons.AppIcons
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

// 登录与注册页面：表单输入、预测返回动画以及错误/成功反馈。
@Composable
internal fun LoginScreen(
    state: LoginUiState,
    onIdentifierChange: (String) -> Unit,
    onModeChange: (LoginMode) -> Unit,
    onUsernameChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onTogglePasswordVisibility: () -> Unit,
    onToggleConfirmPasswordVisibility: () -> Unit,
    onToggleAcceptedTerms: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    onBackClick: (() -> Unit)? = null,
    onForgotPasswordClick: (() -> Unit)? = null,
) {
    val colors = AppTheme.extendedColors
    val isSignUp = state.mode == LoginMode.SignUp
    // Raw gesture progress from 0 to 1, written by the back handler below. It is kept apart from
    // the animated copy so the layer eases toward each new value over 150 ms instead of jumping
    // between gesture events.
    val predictiveBackProgress = remember { mutableFloatStateOf(0f) }
    val animatedBackProgress = animateFloatAsState(
        targetValue = predictiveBackProgress.floatValue,
        animationSpec = tween(
            durationMillis = 150,
            easing = MotionTokens.easing(),
        ),
        label = "login-predictive-back-progress",
    )

    // 手势进度驱动页面平移与淡出，结束或取消后复位
    PredictiveBackHandler(enabled = onBackClick != null) { progress ->
        try {
            // collect suspends for the whole gesture. A cancelled gesture ends the flow with a
            // CancellationException, which skips the next line, so onBackClick runs only when the
            // user commits the back gesture.
            progress.collect { backEvent ->
                predictiveBackProgress.floatValue = backEvent.progress
            }
            onBackClick?.invoke()
        } finally {
            // Runs on both commit and cancel, so the target returns to 0 and the animation slides
            // the page back into place after an aborted gesture.
            predictiveBackProgress.floatValue = 0f
        }
    }

    Surface(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                // The animated value is read inside the graphicsLayer block, so progress changes
                // only update the layer rather than recomposing the form. For example, progress
                // 0.5 gives a 24 dp shift and alpha 0.94, and full progress 1.0 gives 48 dp and
                // alpha 0.88.
                val backProgress = animatedBackProgress.value
                translationX = 48.dp.toPx() * backProgress
                alpha = 1f - backProgress * 0.12f
            },
        color = MaterialTheme.colorScheme.surface,
    ) {
        // imePadding comes before verticalScroll, so the keyboard shrinks the scroll viewport and
        // lower fields stay reachable by scrolling. The padding after verticalScroll is part of
        // the scrolled content, so it moves with the form.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SpacingTokens.gapLarge)
                .padding(
                    top = SpacingTokens.gapXl,
                    bottom = SpacingTokens.gapXl,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The same null check that hides this icon also reduces the top gap of the header or
            // spacer below, so the layout stays compact when there is no back button.
            if (onBackClick != null) {
                Icon(
                    painter = painterResource(AppIcons.back()),
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp).debouncedClickableNoIndication(onClick = onBackClick),
                    tint = colors.text2,
                )
            }
            // The crossfade swaps the whole header-and-fields block. The feedback text, submit
            // button and mode switch are outside it, so they stay in place during a mode change.
            XfdmStateFade(
                targetState = isSignUp,
                contentKey = { it },
            ) { isSignUpMode ->
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Sign-in shows the brand header, with extra top padding only under a back
                    // icon. Sign-up replaces it with a plain spacer of gapMedium when there is a
                    // back icon and gapLarge when there is none.
                    if (!isSignUpMode) {
                        LoginBrandHeader(
                            topPadding = if (onBackClick != null) SpacingTokens.gapMedium else 0.dp,
                        )
                    } else {
                        Box(
                            modifier = Modifier.height(
                                if (onBackClick != null) SpacingTokens.gapMedium else SpacingTokens.gapLarge,
                            ),
                        )
                    }
                    // The title gets top padding only in sign-in mode, where it follows the brand
                    // header. In sign-up mode the spacer above already provides the gap.
                    Text(
                        text = if (isSignUpMode) "创建账号" else "欢迎回来",
                        modifier = Modifier.padding(top = if (isSignUpMode) 0.dp else SpacingTokens.gapXl),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary,
                    )
                    Text(
                        text = if (isSignUpMode) "加入稀饭动漫，发现好番剧" else "登录后继续追番、同步观看进度",
                        modifier = Modifier.padding(top = SpacingTokens.gapSmall),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.text2,
                    )
                    // Sign-up pairs its fields with the terms agreement row. Sign-in pairs its
                    // fields with a forgot-password link.
                    if (isSignUpMode) {
                        SignUpFields(
                            state = state,
                            onUsernameChange = onUsernameChange,
                            onEmailChange = onEmailChange,
                            onPasswordChange = onPasswordChange,
                            onConfirmPasswordChange = onConfirmPasswordChange,
                            onTogglePasswordVisibility = onTogglePasswordVisibility,
                            onToggleConfirmPasswordVisibility = onToggleConfirmPasswordVisibility,
                            modifier = Modifier.padding(top = SpacingTokens.gapLarge),
                        )
                        LoginAgreementRow(
                            checked = state.hasAcceptedTerms,
                            onToggle = onToggleAcceptedTerms,
                            modifier = Modifier.padding(top = SpacingTokens.gapMedium),
                        )
                    } else {
                        SignInFields(
                            state = state,
                            onIdentifierChange = onIdentifierChange,
                            onPasswordChange = onPasswordChange,
                            onTogglePasswordVisibility = onTogglePasswordVisibility,
                            modifier = Modifier.padding(top = SpacingTokens.gapXl),
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = SpacingTokens.gapMedium),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The link text is always shown. It becomes clickable only when
                            // onForgotPasswordClick is non-null, and otherwise then() adds a no-op
                            // Modifier.
                            Text(
                                text = "忘记密码？",
                                modifier = Modifier.then(
                                    if (onForgotPasswordClick != null) {
                                        Modifier.debouncedClickableNoIndication(onClick = onForgotPasswordClick)
                                    } else {
                                        Modifier
                                    },
                                ),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
            // The error and success messages are independent. If both are set, both appear, with
            // the error first.
            state.errorMessage?.let { message ->
                LoginFeedbackText(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = SpacingTokens.gapXs),
                )
            }
            state.successMessage?.let { message ->
                LoginFeedbackText(
                    text = message,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = SpacingTokens.gapXs),
                )
            }
            // The submitting flag takes priority over mode when choosing the label. For example,
            // isSubmitting with sign-up mode shows the registering label, and with sign-in mode
            // the logging-in label. The idle label follows the mode alone.
            XfdmButton(
                text = when {
                    state.isSubmitting && isSignUp -> "注册中..."
                    state.isSubmitting -> "登录中..."
                    isSignUp -> "注册"
                    else -> "登录"
                },
                onClick = onSubmit,
                modifier = Modifier
                    .padding(top = SpacingTokens.gapLarge)
                    .fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonStyles.primary(),
                enabled = state.canSubmit,
            )
            // This only requests the opposite mode. The layout changes once the caller updates
            // state.mode.
            LoginModeSwitch(
                isSignUp = isSignUp,
                onModeChange = onModeChange,
                modifier = Modifier.padding(
                    top = if (isSignUp) SpacingTokens.gapMedium else SpacingTokens.gapLarge,
                ),
            )
        }
    }
}

/**
 * The identifier field accepts an email or a username but asks for an email keyboard. The password
 * field reads the same state.password and calls the same callback as the sign-up password field,
 * so typed text persists across mode switches.
 */
@Composable
private fun SignInFields(
    state: LoginUiState,
    onIdentifierChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onTogglePasswordVisibility: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.gapMedium),
        horizontalAlignment = Alignment.Start,
    ) {
        LoginTextField(
            value = state.identifier,
            onValueChange = onIdentifierChange,
            placeholder = "邮箱或用户名",
            leadingIconRes = AppIcons.person(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        LoginTextField(
            value = state.password,
            onValueChange = onPasswordChange,
            placeholder = "密码",
            leadingIconRes = AppIcons.lock(),
            isPassword = true,
            isPasswordVisible = state.isPasswordVisible,
            onToggleVisibility = onTogglePasswordVisibility,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
    }
}

/**
 * The username field and its status message share an inner column with the tighter gapSmall
 * spacing. The outer column then spaces that pair as a single item from the email and password
 * fields.
 */
@Composable
private fun SignUpFields(
    state: LoginUiState,
    onUsernameChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onTogglePasswordVisibility: () -> Unit,
    onToggleConfirmPasswordVisibility: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.gapMedium),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.gapSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            LoginTextField(
                value = state.username,
                onValueChange = onUsernameChange,
                placeholder = "设置一个昵称",
                leadingIconRes = AppIcons.person(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            )
            // The message appears whenever usernameMessage is non-null, whatever the check state.
            // Its colour is primary for Available, the muted text3 colour for Checking, and the
            // error colour for every other state.
            state.usernameMessage?.let { message ->
                val messageColor = when (state.usernameCheckState) {
                    UsernameCheckState.Available -> MaterialTheme.colorScheme.primary
                    UsernameCheckState.Checking -> AppTheme.extendedColors.text3
                    else -> MaterialTheme.colorScheme.error
                }
                Text(
                    text = message,
                    modifier = Modifier.padding(start = SpacingTokens.gapXxLarge),
                    style = MaterialTheme.typography.labelSmall,
                    color = messageColor,
                )
            }
        }
        LoginTextField(
            value = state.email,
            onValueChange = onEmailChange,
            placeholder = "邮箱地址",
            leadingIconRes = AppIcons.mail(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        // The placeholder mentions a minimum of 8 characters, but nothing here enforces it.
        // Whether submit is allowed comes only from state.canSubmit.
        LoginTextField(
            value = state.password,
            onValueChange = onPasswordChange,
            placeholder = "设置密码（至少8位）",
            leadingIconRes = AppIcons.lock(),
            isPassword = true,
            isPasswordVisible = state.isPasswordVisible,
            onToggleVisibility = onTogglePasswordVisibility,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // This field has its own visibility flag and toggle, so either password can be revealed
        // without revealing the other.
        LoginTextField(
            value = state.confirmPassword,
            onValueChange = onConfirmPasswordChange,
            placeholder = "再次输入密码",
            leadingIconRes = AppIcons.lock(),
            isPassword = true,
            isPasswordVisible = state.isConfirmPasswordVisible,
            onToggleVisibility = onToggleConfirmPasswordVisibility,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
    }
}

/**
 * Wraps XfdmTextField with a fixed-size leading icon, full width, no clear button, and optional
 * password masking with a reveal toggle.
 */
@Composable
internal fun LoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leadingIconRes: Int,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPassword: Boolean = false,
    isPasswordVisible: Boolean = false,
    onToggleVisibility: (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    val colors = AppTheme.extendedColors
    // The trailing icon is built only for a password field that has a toggle callback. A password
    // field without a toggle still masks or reveals according to isPasswordVisible, but shows no
    // icon.
    val trailingIcon: (@Composable () -> Unit)? = if (isPassword && onToggleVisibility != null) {
        {
            Icon(
                painter = painterResource(
                    if (isPasswordVisible) {
                        // The icon shows the action a tap will perform: while the password is
                        // visible it offers the hide glyph, and while it is masked it offers the
                        // show glyph.
                        AppIcons.visibilityOff()
                    } else {
                        AppIcons.visibility()
                    },
                ),
                contentDescription = if (isPasswordVisible) "隐藏密码" else "显示密码",
                modifier = Modifier.fillMaxSize().debouncedClickableNoIndication(onClick = onToggleVisibility).padding(14.dp),
                tint = colors.text3,
            )
        }
    } else {
        null
    }

    XfdmTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = placeholder,
        enabled = enabled,
        clearable = false,
        leadingIcon = {
            Icon(
                painter = painterResource(leadingIconRes),
                contentDescription = null,
                modifier = Modifier
                    .size(20.dp),
                tint = colors.text3,
            )
        },
        trailingIcon = trailingIcon,
        visualTransformation = if (isPassword && !isPasswordVisible) {
            // Masking applies only when isPassword is true and the password is not revealed.
            // Non-password fields always get VisualTransformation.None.
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        keyboardOptions = keyboardOptions,
    )
}

/**
 * Both the whole row and the checkbox call onToggle. Neither keeps a checked value of its own, so
 * the box flips only when the caller passes a new checked value.
 */
@Composable
private fun LoginAgreementRow(
    checked: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .let {
                it.debouncedClickableNoIndication(onClick = onToggle)
            },
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gapXs),
        verticalAlignment = Alignment.Top,
    ) {
        // The boolean the checkbox reports is ignored. The toggle callback decides the new value
        // from the caller's state, so a tap on the box and a tap on the text behave the same.
        XfdmCheckbox(
            value = checked,
            onCheckedChange = {
                onToggle()
            },
            modifier = Modifier.padding(top = 1.dp),
        )
        Text(
            text = "我已阅读并同意《用户协议》和《隐私政策》",
            style = MaterialTheme.typography.labelMedium,
            color = AppTheme.extendedColors.text2,
        )
    }
}

/**
 * A centred logo and app name shown only in sign-in mode. The topPadding argument is what adjusts
 * the gap beneath a back icon.
 */
@Composable
private fun LoginBrandHeader(
    topPadding: Dp,
) {
    val colors = AppTheme.extendedColors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo is sized to 72 dp and then clipped to the theme's large shape, with
            // ContentScale.Fit keeping the whole image inside that box.
            Image(
                painter = painterResource(R.drawable.xfdm_login_logo),
                contentDescription = "稀饭动漫 logo",
                modifier = Modifier
                    .size(72.dp)
                    .clip(MaterialTheme.shapes.large),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = "稀饭动漫",
                modifier = Modifier.padding(top = SpacingTokens.gapXs),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
            )
        }
    }
}

/**
 * Shared by the error and success messages, which differ only in the colour the caller passes.
 */
@Composable
private fun LoginFeedbackText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.labelMedium,
        color = color,
    )
}

/**
 * A prompt followed by a clickable link. Tapping it always requests the mode opposite to isSignUp,
 * for example SignIn while sign-up is showing.
 */
@Composable
private fun LoginModeSwitch(
    isSignUp: Boolean,
    onModeChange: (LoginMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (isSignUp) "已有账号？" else "还没有账号？",
            style = MaterialTheme.typography.bodyMedium,
            color = colors.text2,
        )
        // The click is debounced and shows no ripple, which matches the back icon and the
        // forgot-password link.
        Text(
            text = if (isSignUp) "去登录" else "立即注册",
            modifier = Modifier.debouncedClickableNoIndication(
                onClick = {
                    onModeChange(
                        if (isSignUp) LoginMode.SignIn else LoginMode.SignUp,
                    )
                },
            ),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
