/*
 * Hosts an exam screen: it starts the exam in the view model whenever the part or lock inputs
 * change, passes view-model close events to the caller, and draws ExamScreen once state exists.
 * While the phase is Answering, the window is marked secure against screenshots and back asks for
 * exit confirmation. A Captcha phase without an error presents the captcha on the hosting
 * activity.
 */
package com.obnetor.xfdm.feature.exam

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart

@Composable
internal fun ExamRoute(
    part: ProfileExamPart,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    cooldownUntilIso: String? = null,
    lockedUntilIso: String? = null,
    lockReason: String? = null,
    viewModel: ExamViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiStateFlow.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on all four inputs, so a change to any of them restarts the exam, while recomposition
    // alone does not.
    LaunchedEffect(part, cooldownUntilIso, lockedUntilIso, lockReason) {
        viewModel.startExam(part, cooldownUntilIso, lockedUntilIso, lockReason)
    }

    // Keyed on Unit, so one collector lives as long as the route is composed.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                ExamEvent.Close -> onClose()
            }
        }
    }

    val current = uiState
    val isAnswerPhase = current?.phase is ExamUiState.ExamPhase.Answering

    // Re-runs only when the phase enters or leaves Answering.
    DisposableEffect(isAnswerPhase) {
        val activity = context.findActivity()
        val window = activity?.window
        if (isAnswerPhase) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Also clears the flag when the route leaves composition, so the window is not left
        // secure.
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    // The launch token is a key, so a new token presents the captcha again even when the phase
    // value is unchanged.
    LaunchedEffect(current?.captchaLaunchToken, current?.phase) {
        (current?.phase as? ExamUiState.ExamPhase.Captcha)
            ?.takeIf { it.error == null }
            ?.let {
                context.findActivity()?.let(viewModel::presentCaptcha)
            }
    }

    // Disabled until state exists, so back goes to outer handlers before the exam loads.
    BackHandler(enabled = current != null) {
        if (current?.phase is ExamUiState.ExamPhase.Answering) {
            viewModel.showExitConfirm()
        } else {
            viewModel.close()
        }
    }

    current?.let { state ->
        ExamScreen(
            state = state,
            onClose = viewModel::close,
            onRetryCaptcha = viewModel::retryCaptcha,
            onToggleOption = viewModel::toggleOption,
            onPrevious = viewModel::previousQuestion,
            onNext = viewModel::nextQuestion,
            onSubmit = viewModel::submit,
            onRequestExit = viewModel::showExitConfirm,
            onDismissExit = viewModel::hideExitConfirm,
            onConfirmExit = viewModel::close,
            onContinueToComprehensive = viewModel::restart,
            onBeginAfterCooldown = viewModel::requestCaptchaAgain,
            modifier = modifier,
        )
    }
}

/**
 * Follows baseContext through wrappers until it reaches an Activity, and returns null if none is
 * found.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
