/*
 * Tracks a payment under recovery for an account by trade number, with its stage and
 * epoch-millisecond timestamps.
 */
package app.payment

import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryStage

data class PaymentRecoveryRecord(
    val accountId: String,
    val tradeNo: String,
    val orderId: String?,
    val stage: PaymentRecoveryStage,
    val expectPermanent: Boolean?,
    val createdAtEpochMs: Long,
    val lastAttemptEpochMs: Long
)
