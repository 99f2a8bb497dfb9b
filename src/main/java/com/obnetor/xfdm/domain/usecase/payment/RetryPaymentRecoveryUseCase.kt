/*
 * Hands a payment recovery entry to the coordinator's onLifecycleEntry and returns its result,
 * without checking or changing the entry.
 */
package com.obnetor.xfdm.domain.usecase.payment

import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry
import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository

class RetryPaymentRecoveryUseCase(
    private val coordinator: PaymentRecoveryRepository
) {
    suspend fun retryRecovery(entry: PaymentRecoveryEntry) =
        coordinator.onLifecycleEntry(entry)
}
