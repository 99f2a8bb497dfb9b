/*
 * Takes no input and returns whatever the repository's clearPendingTradeNo call returns.
 */
package com.obnetor.xfdm.domain.usecase.payment

import com.obnetor.xfdm.domain.repository.PaymentRepository

class GetPaymentMethodsUseCase(
    private val repository: PaymentRepository
) {
    suspend fun fetchPaymentMethods() =
        repository.clearPendingTradeNo()
}
