package com.obnetor.xfdm.domain.repository

import app.payment.CancelOrderResult
import app.payment.CreateOrderResult
import app.payment.MembershipSnapshot
import app.payment.MembershipSyncResult
import app.payment.QueryOrderResult
import com.obnetor.xfdm.domain.model.payment.PayMethod

interface PaymentRepository {
  suspend fun clearPendingTradeNo()

  /**
   * The membership claims of the current session, or null when signed out.
   */
  suspend fun clearCache(): MembershipSnapshot?

  /**
   * Queries an order by trade number; autoRenew asks the server to sync with the payment provider.
   */
  suspend fun setAutoRenew(methodId: String, autoRenew: Boolean): QueryOrderResult

  /**
   * Cancels an order by id.
   */
  suspend fun removePaymentMethod(methodId: String): CancelOrderResult

  suspend fun createOrder(methodId: String, method: PayMethod): CreateOrderResult

  suspend fun refreshVipSession(): MembershipSyncResult

  suspend fun recentPendingTradeNo(now: Long): String?

  suspend fun restorePurchases(): MembershipSyncResult

  suspend fun persistPendingTradeNo(tradeNo: String)
}
