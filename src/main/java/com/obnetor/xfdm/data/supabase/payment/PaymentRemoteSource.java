/*
 * Suspending payment operations: create an order for a package with a member flag, fetch pay
 * configuration and pay methods, query an order, and submit payment with a method, device type and
 * client IP.
 */
package com.obnetor.xfdm.data.supabase.payment;

import com.obnetor.xfdm.domain.model.payment.PayMethod;

import kotlin.coroutines.Continuation;

public interface PaymentRemoteSource {
    Object createOrder(String packageId, boolean isMember, Continuation continuation);

    Object fetchPayConfig(Continuation continuation);

    Object fetchPayMethods(Continuation continuation);

    Object queryOrder(String orderId, Continuation continuation);

    Object submitPayment(String orderNo, PayMethod payMethod, String deviceType, String clientIP, Continuation continuation);
}
