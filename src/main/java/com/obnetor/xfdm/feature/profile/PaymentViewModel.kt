/*
 * Runs the membership checkout flow: it creates or resumes an order, hands its pay URL to the UI,
 * polls the order once the user comes back until the order settles, and syncs membership after
 * payment. All UI output goes through one PaymentUiState flow. The private fields carry progress
 * between calls. The session observer in init fills them and resets them all on sign-out. A usual
 * sequence is startCheckout, then onReturnedFromCheckout or openResult to start polling, then
 * runMembershipSync when the order is Paid. The checkoutPending flag is the guard that each
 * create, cancel and resume action checks first.
 */
package com.obnetor.xfdm.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.payment.CancelOrderResult
import app.payment.CheckoutOrder
import app.payment.CreateOrderResult
import app.payment.MembershipSyncResult
import app.payment.QueryOrderResult
import app.profile.OrderDetailResult
import app.session.UserSessionState
import app.session.isVipActive
import java.time.Instant
import com.obnetor.xfdm.domain.model.payment.CheckoutOrderStatus
import com.obnetor.xfdm.domain.model.payment.PayMethod
import com.obnetor.xfdm.domain.model.payment.PaymentSupport
import com.obnetor.xfdm.domain.model.payment.QueryOrderErrorCode
import com.obnetor.xfdm.domain.usecase.payment.CancelOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.CreateOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetMembershipExpiryUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetOrderStatusUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetPaymentMethodsUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncPaidOrderMembershipUseCase
import com.obnetor.xfdm.domain.usecase.payment.UpdateOrderStateUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileDetailsUseCase
import com.obnetor.xfdm.domain.usecase.profile.ObserveProfilesUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every public action reads or writes the shared fields below, so calls that overlap see each
 * other's changes to pendingTradeNo and awaitingCheckoutReturn.
 */
@HiltViewModel
internal class PaymentViewModel @Inject constructor(
    private val createMembershipOrder: CreateOrderUseCase,
    private val queryPaymentOrder: UpdateOrderStateUseCase,
    private val cancelPaymentOrder: CancelOrderUseCase,
    private val getMyOrder: GetProfileDetailsUseCase,
    private val recentPendingPaymentTradeNo: GetMembershipExpiryUseCase,
    private val persistPendingPayment: GetOrderStatusUseCase,
    private val clearPendingPayment: GetPaymentMethodsUseCase,
    private val trackCheckoutRecovery: SyncOrderUseCase,
    private val syncPaidOrderMembership: SyncPaidOrderMembershipUseCase,
    observeProfileSessionState: ObserveProfilesUseCase,
) : ViewModel() {

    /**
     * This is the single source of UI state. Every change goes through update or a value
     * assignment, so the UI sees each snapshot whole.
     */
    private val _state = MutableStateFlow(PaymentUiState())
    val state: StateFlow<PaymentUiState> = _state.asStateFlow()

    /**
     * This holds the one running poll coroutine. startPolling cancels the old job before it starts
     * a new one, so two polls never write phase at the same time.
     */
    private var pollJob: Job? = null
    /**
     * This is set when a pay URL is handed out. onReturnedFromCheckout only polls while it is
     * true, and it clears the flag first, so a repeated return does nothing.
     */
    private var awaitingCheckoutReturn = false
    /**
     * This is the last known trade number. onReturnedFromCheckout, reopenResult and
     * runMembershipSync fall back to it when they are given none.
     */
    private var pendingTradeNo: String? = null
    /**
     * It is set from isVipActive at sign-in and set to true after a sync reports a permanent
     * membership. While it is true, startCheckout does nothing.
     */
    private var membershipChanged = false
    /**
     * These profile values only feed the text of buildErrorReport. Sign-out sets them to null.
     */
    private var accountEmail: String? = null
    private var username: String? = null

    init {
        // A SignedIn state only refreshes the cached profile fields. A SignedOut state stops
        // polling, clears every field, calls clearPendingPayment and replaces the UI state with a
        // new default. Any other state is ignored.
        viewModelScope.launch {
            observeProfileSessionState.observeProfiles().collect { state ->
                when (state) {
                    is UserSessionState.SignedIn -> {
                        // This is checked against the current time, so a VIP that has already
                        // expired gives false and checkout stays allowed.
                        membershipChanged = isVipActive(state.profile.vipIsPermanent, state.profile.vipExpiresAt, Instant.now())
                        accountEmail = state.profile.email
                        username = state.profile.username
                    }
                    is UserSessionState.SignedOut -> {
                        stopPolling()
                        awaitingCheckoutReturn = false
                        pendingTradeNo = null
                        membershipChanged = false
                        accountEmail = null
                        username = null
                        clearPendingPayment.fetchPaymentMethods()
                        _state.value = PaymentUiState()
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Maps each order status to its Chinese display label. The when has no else branch, so a new
     * CheckoutOrderStatus value will not compile until a label is added here. buildErrorReport
     * also uses these labels.
     */
    fun statusLabel(status: CheckoutOrderStatus): String = when (status) {
        CheckoutOrderStatus.Pending -> "待支付"
        CheckoutOrderStatus.Paid -> "已支付"
        CheckoutOrderStatus.Cancelled -> "已取消"
        CheckoutOrderStatus.Expired -> "已过期"
        CheckoutOrderStatus.Refunded -> "已退款"
    }

    fun hideResult() {
        // Polling is stopped before the result is hidden, so a later poll step cannot make the
        // result visible again.
        stopPolling()
        _state.update { it.copy(resultVisible = false, phase = PaymentPhase.Hidden, message = null) }
    }

    fun clearError() {
        // Setting openPayUrl to null consumes the URL so it is not opened twice. This also drops
        // checkoutPending.
        _state.update { it.copy(openPayUrl = null, checkoutPending = false) }
    }

    fun clearPrompt() {
        // The prompt is kept while a cancel or resume runs, because those actions read
        // pendingExists when they start.
        if (!_state.value.checkoutPending) {
            _state.update { it.copy(pendingExists = null) }
        }
    }

    /**
     * Cancels the order named in the pending prompt, then picks a path from the reply. If the
     * order turned out to be Paid, it goes to the paid flow. If the result could not be confirmed,
     * or the order is still open and not synced, it shows an error. Otherwise it starts a fresh
     * checkout for the same product and method.
     */
    fun cancelExistingAndRetry() {
        val prompt = _state.value.pendingExists ?: return
        if (_state.value.checkoutPending) return
        viewModelScope.launch {
            _state.update { it.copy(checkoutPending = true, checkoutError = null) }
            when (val result = cancelPaymentOrder.cancelOrder(prompt.orderId)) {
                is CancelOrderResult.Failure -> _state.update {
                    it.copy(checkoutPending = false, checkoutError = result.message)
                }
                is CancelOrderResult.Success -> {
                    val canceled = result.order
                    if (canceled.status == CheckoutOrderStatus.Paid) {
                        _state.update { it.copy(pendingExists = null, checkoutPending = false) }
                        markOrderPaid(canceled)
                    } else if (result.hypayUnconfirmed) {
                        _state.update {
                            it.copy(
                                checkoutPending = false,
                                checkoutError = "暂时无法确认支付结果，订单仍待支付，请稍后重试",
                            )
                        }
                    } else if (!result.hypaySynced && canceled.status != CheckoutOrderStatus.Cancelled && canceled.status != CheckoutOrderStatus.Expired) {
                        _state.update {
                            it.copy(
                                checkoutPending = false,
                                checkoutError = "订单状态已变化，请刷新后重试",
                            )
                        }
                    } else {
                        // checkoutPending must be false before startCheckout is called, because
                        // startCheckout returns early while it is true.
                        _state.update { it.copy(pendingExists = null, checkoutPending = false) }
                        startCheckout(
                            productId = prompt.productId,
                            payMethod = prompt.payMethod,
                        )
                    }
                }
            }
        }
    }

    fun resetState() {
        _state.update { it.copy(checkoutError = null) }
    }

    /**
     * Loads the order from the prompt and hands its pay URL to the UI only if that URL passes
     * PaymentSupport.isHttpUrl. The same steps follow as for a new order: syncOrder, the return
     * flag, pendingTradeNo and queryOrderStatus.
     */
    fun resumeExistingPendingOrder() {
        val prompt = _state.value.pendingExists ?: return
        if (_state.value.checkoutPending) return
        viewModelScope.launch {
            _state.update { it.copy(checkoutPending = true, checkoutError = null) }
            val order = when (val result = getMyOrder.getProfileDetails(prompt.orderId)) {
                is OrderDetailResult.Failure -> {
                    _state.update { it.copy(checkoutPending = false, checkoutError = result.message) }
                    // The return ends the coroutine, so checkoutPending, which was already
                    // cleared, stays false and no URL is opened.
                    return@launch
                }
                is OrderDetailResult.Success -> result.order
            }
            val payUrl = order.payUrl?.takeIf(PaymentSupport::isHttpUrl)
            if (payUrl == null) {
                _state.update {
                    it.copy(
                        checkoutPending = false,
                        checkoutError = "暂时无法打开支付页，请稍后重试",
                    )
                }
                return@launch
            }
            trackCheckoutRecovery.syncOrder(prompt.tradeNo, prompt.orderId)
            awaitingCheckoutReturn = true
            pendingTradeNo = prompt.tradeNo
            persistPendingPayment.queryOrderStatus(prompt.tradeNo)
            _state.update {
                it.copy(
                    checkoutPending = false,
                    checkoutError = null,
                    pendingExists = null,
                    openPayUrl = payUrl,
                )
            }
        }
    }

    /**
     * The flags are set at once, before the coroutine starts. A return from checkout that happens
     * right after this call then still polls this trade number. No order id is known here, so null
     * is passed.
     */
    fun resumePayment(tradeNo: String, payUrl: String) {
        awaitingCheckoutReturn = true
        pendingTradeNo = tradeNo
        viewModelScope.launch {
            trackCheckoutRecovery.syncOrder(tradeNo, null)
            persistPendingPayment.queryOrderStatus(tradeNo)
            _state.update {
                it.copy(
                    checkoutError = null,
                    openPayUrl = payUrl,
                )
            }
        }
    }

    fun reopenResult() {
        // The return inside the inline let leaves reopenResult, so openResult(null) only runs when
        // pendingTradeNo is null or blank.
        pendingTradeNo?.takeIf { it.isNotBlank() }?.let { tradeNo ->
            startPolling(tradeNo)
            return
        }
        openResult(null)
    }

    fun retryMembershipSync() {
        val value = _state.value
        // A retry is only allowed after payment, when the last sync ended in a failure that can be
        // retried. value.order may be null, and then runMembershipSync falls back to
        // pendingTradeNo.
        if (value.phase != PaymentPhase.Paid || value.membershipSync != MembershipSyncUiState.RetryableFailure) {
            return
        }
        viewModelScope.launch {
            runMembershipSync(value.order)
        }
    }

    fun onReturnedFromCheckout() {
        if (!awaitingCheckoutReturn) return
        awaitingCheckoutReturn = false
        viewModelScope.launch {
            // If no trade number is stored, the one from fetchMembershipExpiry is used. A null or
            // blank result leaves the state untouched.
            val tradeNo = pendingTradeNo ?: recentPendingPaymentTradeNo.fetchMembershipExpiry()
            if (!tradeNo.isNullOrBlank()) {
                startPolling(tradeNo)
            }
        }
    }

    fun markAwaitingReturn() {
        awaitingCheckoutReturn = true
    }

    /**
     * Shows the Paid phase right away, then syncs membership, so the user sees that payment worked
     * while the sync is still running.
     */
    private suspend fun markOrderPaid(order: CheckoutOrder) {
        awaitingCheckoutReturn = false
        pendingTradeNo = order.tradeNo
        _state.update {
            it.copy(
                resultVisible = true,
                phase = PaymentPhase.Paid,
                message = null,
                checkoutError = null,
            )
        }
        runMembershipSync(order)
    }

    fun openResult(tradeNo: String?) {
        awaitingCheckoutReturn = false
        viewModelScope.launch {
            // The trade number is looked up in order: the trimmed argument, then
            // fetchMembershipExpiry, then pendingTradeNo. For example, "  T1 " becomes "T1", while
            // "   " falls through to the next source.
            val resolvedTradeNo = tradeNo?.trim()?.takeIf { value -> value.isNotEmpty() }
                ?: recentPendingPaymentTradeNo.fetchMembershipExpiry()
                ?: pendingTradeNo
            if (!resolvedTradeNo.isNullOrBlank()) {
                startPolling(resolvedTradeNo)
                return@launch
            }
            // This is reached only when no source gave a non-blank trade number. Order is cleared
            // so that buildErrorReport leaves out the order lines.
            _state.update {
                it.copy(
                    resultVisible = true,
                    phase = PaymentPhase.Missing,
                    order = null,
                    message = "找不到订单号。请从「我的订单」查看，或重新下单。",
                )
            }
        }
    }

    fun startCheckout(
        productId: String,
        payMethod: PayMethod,
    ) {
        // This returns without doing anything when membershipChanged is set or a checkout action
        // is already pending. Callers get no signal that nothing happened.
        if (membershipChanged || _state.value.checkoutPending) return
        viewModelScope.launch {
            _state.update { it.copy(checkoutPending = true, checkoutError = null) }
            val result = createMembershipOrder.createOrder(
                productId = productId,
                method = payMethod,
            )
            when (result) {
                is CreateOrderResult.Failure -> {
                    _state.update { it.copy(checkoutPending = false, checkoutError = result.message) }
                }
                is CreateOrderResult.PendingExists -> {
                    _state.update {
                        it.copy(
                            checkoutPending = false,
                            checkoutError = null,
                            pendingExists = PendingExistsPrompt(
                                orderId = result.orderId,
                                tradeNo = result.tradeNo,
                                expiresAt = result.expiresAt,
                                message = result.message,
                                productId = productId,
                                payMethod = payMethod,
                            ),
                        )
                    }
                }
                is CreateOrderResult.Success -> {
                    // This follows the same steps as resumeExistingPendingOrder, except that
                    // queryOrderStatus is not called here.
                    trackCheckoutRecovery.syncOrder(result.tradeNo, result.orderId)
                    awaitingCheckoutReturn = true
                    pendingTradeNo = result.tradeNo
                    _state.update {
                        it.copy(
                            checkoutPending = false,
                            checkoutError = null,
                            pendingExists = null,
                            openPayUrl = result.payUrl,
                        )
                    }
                }
            }
        }
    }

    /**
     * Uses the order's trade number, or pendingTradeNo when there is no order. It returns at once
     * if neither is present or the number is blank. Phase is set to Paid and an existing order is
     * kept when none is passed in.
     */
    private suspend fun runMembershipSync(order: CheckoutOrder?) {
        val tradeNo = order?.tradeNo ?: pendingTradeNo ?: return
        if (tradeNo.isBlank()) return
        _state.update {
            it.copy(
                membershipSync = MembershipSyncUiState.Syncing,
                checkoutError = null,
                phase = PaymentPhase.Paid,
                order = order ?: it.order,
                message = null,
            )
        }
        when (
            val result = syncPaidOrderMembership.syncPaidOrderMembership(
                tradeNo = tradeNo,
                cachedOrderId = order?.id,
                cachedIsPermanent = order?.isPermanent,
            )
        ) {
            is MembershipSyncResult.Synced -> {
                // Only a permanent membership sets membershipChanged. A timed membership leaves it
                // as it is, so startCheckout is still allowed.
                clearPendingPayment.fetchPaymentMethods()
                if (result.membership.vipIsPermanent) {
                    membershipChanged = true
                }
                _state.update {
                    it.copy(
                        membershipSync = MembershipSyncUiState.Synced,
                        vipIsPermanent = result.membership.vipIsPermanent,
                    )
                }
            }
            is MembershipSyncResult.RetryableFailure -> _state.update {
                it.copy(membershipSync = MembershipSyncUiState.RetryableFailure)
            }
            MembershipSyncResult.SessionUnavailable -> _state.update {
                it.copy(membershipSync = MembershipSyncUiState.SessionUnavailable)
            }
        }
    }

    /**
     * Shows the result in the Loading phase before the first query, so the user gets feedback
     * during the first request.
     */
    private fun startPolling(tradeNo: String) {
        stopPolling()
        pendingTradeNo = tradeNo
        _state.update {
            it.copy(
                resultVisible = true,
                phase = PaymentPhase.Loading,
                checkoutError = null,
                message = "正在确认支付结果，请稍候…",
            )
        }
        pollJob = viewModelScope.launch {
            pollOrderStatus(tradeNo, attempt = 0)
        }
    }

    // Queries the order until it settles or MAX_POLL attempts are used up.
    private suspend fun pollOrderStatus(tradeNo: String, attempt: Int) {
        // The flag is false for attempts 0 to 2 and true from attempt 3 on. The trade number is
        // passed as orderId.
        when (val result = queryPaymentOrder.updateOrderState(
            orderId = tradeNo,
            enabled = attempt >= 3,
        )) {
            is QueryOrderResult.Failure -> {
                // NotFound ends polling at once. Any other failure is retried until the attempt
                // count runs out. For example, a failure on attempt 11 gives 11 + 1 = 12 >=
                // MAX_POLL, so Error is shown.
                if (result.code == QueryOrderErrorCode.NotFound || attempt + 1 >= MAX_POLL) {
                    _state.update {
                        it.copy(
                            phase = PaymentPhase.Error,
                            message = result.message,
                        )
                    }
                    return
                }
                delay(POLL_INTERVAL_MS)
                // Each retry is a recursive suspend call after a delay. Cancelling pollJob stops
                // it at the delay.
                pollOrderStatus(tradeNo, attempt + 1)
            }
            is QueryOrderResult.Success -> {
                val order = result.order
                _state.update { it.copy(order = order) }
                when (order.status) {
                    CheckoutOrderStatus.Paid -> {
                        awaitingCheckoutReturn = false
                        // The poll ends here. runMembershipSync moves the phase to Paid and starts
                        // the sync.
                        runMembershipSync(order)
                    }
                    CheckoutOrderStatus.Refunded,
                    CheckoutOrderStatus.Expired,
                    CheckoutOrderStatus.Cancelled,
                    -> {
                        // For a terminal status that is not Paid, clearPendingPayment is called
                        // and the Failed phase gets a message chosen by status. Cancelled is the
                        // fallback message.
                        clearPendingPayment.fetchPaymentMethods()
                        _state.update {
                            it.copy(
                                phase = PaymentPhase.Failed,
                                message = when (order.status) {
                                    CheckoutOrderStatus.Refunded -> "这笔订单已退款。"
                                    CheckoutOrderStatus.Expired -> "订单已过期，请重新下单。"
                                    else -> "订单已取消，请重新下单。"
                                },
                            )
                        }
                    }
                    CheckoutOrderStatus.Pending -> {
                        // After 12 queries that all return Pending, the UI shows Pending with a
                        // message to check later, not an error.
                        if (attempt + 1 >= MAX_POLL) {
                            _state.update {
                                it.copy(
                                    phase = PaymentPhase.Pending,
                                    message = "支付结果还在确认中。若已付款，稍后再查或到「我的订单」查看。",
                                )
                            }
                            return
                        }
                        delay(POLL_INTERVAL_MS)
                        pollOrderStatus(tradeNo, attempt + 1)
                    }
                }
            }
        }
    }

    /**
     * Returns null unless phase is Failed, Error or Missing. Otherwise it builds a feedback
     * prefill whose title matches the phase and order status. The details list the order, the page
     * message and the account lines. The title is cut to 100 characters and the details to 1000,
     * so a long message can push off the trailing account lines.
     */
    fun buildErrorReport() = when (val value = _state.value) {
        else -> {
            val phase = value.phase
            if (phase != PaymentPhase.Failed && phase != PaymentPhase.Error && phase != PaymentPhase.Missing) {
                null
            } else {
                val order = value.order
                val title = when {
                    phase == PaymentPhase.Failed && order?.status == CheckoutOrderStatus.Refunded -> "支付未完成：订单已退款"
                    phase == PaymentPhase.Failed && order?.status == CheckoutOrderStatus.Expired -> "支付未完成：订单已过期"
                    phase == PaymentPhase.Failed -> "支付未完成：订单已取消"
                    phase == PaymentPhase.Error -> "支付结果查询失败"
                    else -> "支付结果页缺少订单号"
                }
                ProductFeedbackPrefill(
                    title = title.take(100),
                    details = buildString {
                        order?.tradeNo?.let { appendLine("订单号：$it") }
                        if (order != null) {
                            appendLine("订单状态：${statusLabel(order.status)}")
                            append("金额：¥${formatAmount(order.amount)} · 套餐：${order.productName ?: "会员"}")
                            // The payment method line is left out when PayMethod.parse returns
                            // null for the stored value.
                            PayMethod.parse(order.payMethod)?.let { pm ->
                                append(" · 支付方式：${pm.displayLabel}")
                            }
                            appendLine()
                        }
                        value.message?.takeIf(String::isNotBlank)?.let { appendLine("页面提示：$it") }
                        accountEmail?.let { appendLine("账号邮箱：$it") }
                        username?.let { appendLine("用户名：$it") }
                        appendLine()
                        // The details end with an empty description label for the user to fill in.
                        // Because take(1_000) runs last, very long details can cut off this label.
                        append("问题描述：")
                    }.take(1_000),
                )
            }
        }
    }

    private fun stopPolling() {
        // Setting the job to null after cancel lets startPolling and hideResult call this whenever
        // they need to, even with no poll running.
        pollJob?.cancel()
        pollJob = null
    }

    internal companion object {
        /**
         * With a 2-second interval and 12 attempts, a poll makes at most 12 queries with 11 waits
         * between them, about 22 seconds of delay.
         */
        const val POLL_INTERVAL_MS = 2_000L
        const val MAX_POLL = 12
    }
}
