/*
 * Asks the recovery notifier to retry recovery for the paid-orders entry.
 */
package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry

internal suspend fun ProfileViewModel.retryOrdersRecovery() {
    notifyPaymentRecoveryEntry.retryRecovery(PaymentRecoveryEntry.OrdersPaid)
}
