/*
 * Delegates to the repository's recentPendingTradeNo, whose fallbackMs argument defaults to the
 * current wall-clock time in milliseconds.
 */
package com.obnetor.xfdm.domain.usecase.payment

import com.obnetor.xfdm.domain.repository.PaymentRepository

class GetMembershipExpiryUseCase(
    private val repository: PaymentRepository
) {
    suspend fun fetchMembershipExpiry(
        fallbackMs: Long = System.currentTimeMillis()
    ) = repository.recentPendingTradeNo(fallbackMs)
}
