package com.obnetor.xfdm.feature.profile

import app.payment.CheckoutOrder

/** 支付流程状态。 */
data class PaymentUiState(
    val checkoutPending: Boolean = false,
    val checkoutError: String? = null,
    val pendingExists: PendingExistsPrompt? = null,
    val openPayUrl: String? = null,
    val resultVisible: Boolean = false,
    val phase: PaymentPhase = PaymentPhase.Hidden,
    val order: CheckoutOrder? = null,
    val message: String? = null,
    val vipIsPermanent: Boolean = false,
    val membershipSync: MembershipSyncUiState = MembershipSyncUiState.NotRequired,
)
