/*
 * Static provider that builds a CancelOrderUseCase from a PaymentRepository through
 * PaymentUseCaseFactory.factory.
 */
package com.obnetor.xfdm.data.repository.payment;

import com.obnetor.xfdm.domain.repository.PaymentRepository;

import com.obnetor.xfdm.domain.usecase.payment.CancelOrderUseCase;

public abstract class PaymentOrderModule_Companion_ProvideCreateSubscriptionUseCaseFactory implements dagger.internal.e {
    public static CancelOrderUseCase provideCancelOrderUseCase(PaymentRepository paymentRepository) {
        // The factory's result goes through dagger.internal.d.d, and a result that is not a
        // CancelOrderUseCase throws ClassCastException.
        return (CancelOrderUseCase) dagger.internal.d.d(PaymentUseCaseFactory.factory.provideCancelOrderUseCase(paymentRepository));
    }
}
