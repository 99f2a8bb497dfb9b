/*
 * Shows either the sign-in screen or a forgot-password flow, with the screen's events routed to
 * LoginViewModel and its uiState collected with lifecycle awareness. Which view is showing and a
 * request counter are kept with rememberSaveable, so they survive recreation. When this route
 * leaves composition, the model's state is reset.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun LoginRoute(
    modifier: Modifier = Modifier,
    model: LoginViewModel = hiltViewModel(),
    onLoginShown: (() -> Unit)? = null,
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    var showForgotPassword by rememberSaveable { mutableStateOf(false) }
    // Passed as sessionKey and raised on each forgot-password click, so every opening gets a new
    // value: the first is 1, the next 2.
    var forgotPasswordRequestCount by rememberSaveable { mutableIntStateOf(0) }
    // The page leaves with its form: the next opening starts empty, in sign-in mode.
    DisposableEffect(model) { onDispose(model::resetState) }

    if (showForgotPassword) {
        ForgotPasswordRoute(
            sessionKey = forgotPasswordRequestCount,
            modifier = modifier,
            onBackToLogin = {
                showForgotPassword = false
            },
            onSessionExit = { email ->
                model.updateIdentifier(email)
                showForgotPassword = false
            },
        )
    } else {
        // onLoginShown may be null, and it is passed through as onBackClick.
        LoginScreen(
            state = state,
            onIdentifierChange = model::updateIdentifier,
            onModeChange = model::switchMode,
            onUsernameChange = model::updateUsername,
            onEmailChange = model::updateEmail,
            onPasswordChange = model::updatePassword,
            onConfirmPasswordChange = model::updateConfirmPassword,
            onTogglePasswordVisibility = model::togglePasswordVisibility,
            onToggleConfirmPasswordVisibility = model::toggleConfirmPasswordVisibility,
            onToggleAcceptedTerms = model::toggleAgreement,
            onSubmit = model::submit,
            modifier = modifier,
            onBackClick = onLoginShown,
            onForgotPasswordClick = {
                forgotPasswordRequestCount += 1
                showForgotPassword = true
            },
        )
    }
}
