package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obnetor.appupdate.openExternalUrl
import com.obnetor.xfdm.core.ui.component.XfdmDialog

/**
 * The payment flow beside the membership section. Each pay URL the view model emits is opened
 * through the app's external-URL opener and then consumed; coming back to the app after that asks
 * the view model to query the order; the result page shows while the view model keeps it visible.
 * The profile page hands plan choices to [PaymentViewModel.startCheckout] on the same view model;
 * when the server answers that an unpaid order exists, its prompt offers to pay that order or to
 * cancel it and order again.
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

    val pendingOrderPrompt = state.pendingExists
    if (pendingOrderPrompt != null) {
        XfdmDialog(
            true,
            "你有一笔未支付订单",
            "去支付",
            viewModel::resumeExistingPendingOrder,
            viewModel::clearPrompt,
            text = pendingOrderPrompt.message,
            dismissText = "取消并重新下单",
            onDismiss = viewModel::cancelExistingAndRetry,
        )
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
