/*
 * Connects the forgot-password view model to its screen. State is collected with lifecycle
 * awareness, and each screen callback is routed to a view-model method. The session key is pushed
 * into the view model whenever it changes. Sending a code needs an Activity, which is found by
 * walking the context wrappers; if none is found, the send is skipped.
 */
package com.obnetor.xfdm.feature.profile

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
internal fun ForgotPasswordRoute(
    sessionKey: Int,
    modifier: Modifier = Modifier,
    viewModel: ForgotPasswordViewModel = hiltViewModel(),
    onBackToLogin: (() -> Unit)? = null,
    onSessionExit: (String) -> Unit = {}
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Reruns only when sessionKey changes, so recomposition alone does not set the index again.
    LaunchedEffect(sessionKey) {
        viewModel.setSelectedIndex(sessionKey)
    }

    // Back exits the session with the trimmed email, and completion calls onBackToLogin only when
    // one was given.
    ForgotPasswordScreen(
        state = uiState,
        onEmailChange = viewModel::onEmailChanged,
        onCodeChange = viewModel::onCodeInput,
        onConfirmPasswordChange = viewModel::onConfirmPasswordChanged,
        onPasswordChange = viewModel::onNewPasswordChanged,
        onTogglePasswordVisibility = viewModel::toggleNewPasswordVisibility,
        onToggleConfirmPasswordVisibility = viewModel::toggleConfirmPasswordVisibility,
        onSendCode = {
            context.findActivity()?.let(viewModel::sendCode)
        },
        onConfirm = viewModel::confirm,
        onRestart = viewModel::resetToEmailStage,
        onBackClick = { onSessionExit(uiState.email.trim()) },
        onCompleted = { onBackToLogin?.invoke() },
        modifier = modifier
    )
}

// Unwraps ContextWrapper layers until an Activity is found.
private fun Context.findActivity(): Activity? {
    var current = this
    // Stops at the first Activity; a context that is neither an Activity nor a wrapper ends the
    // search with null.
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}
