/*
 * Payment contract with suspending calls that load, refresh or clear methods, update or remove a
 * method, set auto-renew and fetch receipts by order id, cancel a subscription by long id, and
 * restore purchases.
 */
package com.obnetor.xfdm.domain.repository;

import com.obnetor.xfdm.domain.model.payment.PayMethod;

import kotlin.coroutines.Continuation;

public interface PaymentRepository {
  Object loadPaymentMethods(Continuation continuation);

  Object clearCache(Continuation continuation);

  Object setAutoRenew(String orderId, boolean enabled, Continuation continuation);

  Object removePaymentMethod(String methodId, Continuation continuation);

  Object updatePaymentMethod(String orderId, PayMethod payMethod, Continuation continuation);

  Object refreshPaymentMethods(Continuation continuation);

  /**
   * Takes the subscription id as a primitive long, while the order-based calls take String ids.
   */
  Object cancelSubscription(long subscriptionId, Continuation continuation);

  Object restorePurchases(Continuation continuation);

  Object fetchReceipt(String orderId, Continuation continuation);
}
