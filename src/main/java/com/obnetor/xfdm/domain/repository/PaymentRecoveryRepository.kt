/*
 * Suspending calls that sync a paid order, refresh membership for a recovery entry, record a
 * checkout and handle lifecycle entries.
 */
package com.obnetor.xfdm.domain.repository

import app.payment.LifecycleOutcome
import app.payment.MembershipSyncResult
import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry

interface PaymentRecoveryRepository {
  /**
   * orderId and expectPermanent are both nullable.
   */
  suspend fun syncPaidOrder(tradeNo: String, orderId: String?, expectPermanent: Boolean?): MembershipSyncResult

  suspend fun refreshMembership(entry: PaymentRecoveryEntry): MembershipSyncResult

  suspend fun trackCheckout(tradeNo: String, orderId: String?)

  suspend fun onLifecycleEntry(entry: PaymentRecoveryEntry): LifecycleOutcome
}
