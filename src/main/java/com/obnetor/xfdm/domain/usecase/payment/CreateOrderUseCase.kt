/*
 * Checks the product id with PaymentSupport.isUuid before creating an order; a rejected id returns
 * a failure without calling the repository.
 */
package com.obnetor.xfdm.domain.usecase.payment

import app.payment.CreateOrderResult
import com.obnetor.xfdm.domain.model.payment.CreateOrderErrorCode
import com.obnetor.xfdm.domain.model.payment.PayMethod
import com.obnetor.xfdm.domain.model.payment.PaymentSupport
import com.obnetor.xfdm.domain.repository.PaymentRepository

class CreateOrderUseCase(
    private val repository: PaymentRepository
) {
    suspend fun createOrder(productId: String, method: PayMethod): CreateOrderResult =
        if (!PaymentSupport.isUuid(productId)) {
            CreateOrderResult.Failure(CreateOrderErrorCode.InvalidProduct, "套餐不可用，请刷新后重试")
        } else {
            // Only ids that pass the check reach the repository, and its result is returned as is.
            repository.createOrder(productId, method)
        }
}
