/*
 * Marks whether a payment recovery is waiting for payment or for membership sync.
 */
package com.obnetor.xfdm.domain.model.payment

enum class PaymentRecoveryStage {
    AwaitingPayment,
    AwaitingMembershipSync,
}
