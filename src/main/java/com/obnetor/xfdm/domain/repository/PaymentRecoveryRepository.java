/*
 * Suspending store of PaymentRecoveryEntry records that inserts and deletes by entry, finds by
 * order id and status, and updates a status with a nullable Boolean confirmed flag.
 */
package com.obnetor.xfdm.domain.repository;

import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry;

import kotlin.coroutines.Continuation;

public interface PaymentRecoveryRepository {
  /**
   * confirmed is a boxed Boolean, so null can be passed.
   */
  Object updateRecoveryStatus(String orderId, String status, Boolean confirmed, Continuation continuation);

  Object insertRecoveryEntry(PaymentRecoveryEntry paymentRecoveryEntry, Continuation continuation);

  Object findRecoveryEntry(String orderId, String status, Continuation continuation);

  Object deleteRecoveryEntry(PaymentRecoveryEntry paymentRecoveryEntry, Continuation continuation);
}
