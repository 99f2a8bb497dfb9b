package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.appupdate.openExternalUrl

/**
 * The payment flow beside the membership section. Each pay URL the view model emits is opened
 * through the app's external-URL opener and then consumed; coming back to the app after that asks
 * the view model to query the order; the result page shows while the view model keeps it visible.
 * The profile page hands plan choices to [PaymentViewModel.startCheckout] on the same view model.
 */
@Composable
internal fun PaymentHost(
    onOpenOrders: () -> Unit,
    onOpenMembership: () -> Unit,
    onSubmitFeedback: (ProductFeedbackPrefill) -> Unit,
    viewModel: PaymentViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsStateWithLifecycle()

    LaunchedEffect(state.openPayUrl) {
        val payUrl = state.openPayUrl ?: return@LaunchedEffect
        context.openExternalUrl(payUrl)
        viewModel.clearError()
    }
    // onReturnedFromCheckout does nothing unless a pay page was opened, so the first resume is
    // harmless.
    LifecycleResumeEffect(viewModel) {
        viewModel.onReturnedFromCheckout()
        onPauseOrDispose { }
    }

    if (state.resultVisible) {
        PaymentResultScreen(
            state = state,
            onBack = viewModel::hideResult,
            onRetry = viewModel::reopenResult,
            onRetrySync = viewModel::retryMembershipSync,
            onContinuePay = viewModel::resumePayment,
            onOpenOrders = {
                viewModel.hideResult()
                onOpenOrders()
            },
            onOpenMembership = {
                viewModel.hideResult()
                onOpenMembership()
            },
            onSubmitFeedback = { viewModel.buildErrorReport()?.let(onSubmitFeedback) },
        )
    }
}
