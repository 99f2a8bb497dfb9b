/*
 * Suspending payment contract for creating, querying and cancelling orders, refreshing the
 * membership session and reading the current membership snapshot.
 */
package com.obnetor.xfdm.data.supabase.payment

import app.payment.CancelOrderResult
import app.payment.CreateOrderResult
import app.payment.MembershipSnapshot
import app.payment.QueryOrderResult
import com.obnetor.xfdm.domain.model.payment.MembershipRefreshOutcome
import com.obnetor.xfdm.domain.model.payment.PayMethod

interface PaymentRemoteSource {
    /**
     * The return URL and device string are sent with the product and pay method.
     */
    suspend fun createOrder(productId: String, payMethod: PayMethod, returnUrl: String, device: String): CreateOrderResult

    suspend fun refreshSession(): MembershipRefreshOutcome

    /**
     * May return null, so callers must handle having no snapshot.
     */
    suspend fun currentMembershipSnapshot(): MembershipSnapshot?

    suspend fun cancelOrder(orderId: String): CancelOrderResult

    suspend fun queryOrder(orderId: String, forceRefresh: Boolean): QueryOrderResult
}
