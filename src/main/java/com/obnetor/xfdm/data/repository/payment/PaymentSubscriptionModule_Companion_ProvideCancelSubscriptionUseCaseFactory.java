/*
 * Static provider that builds a RetryPaymentRecoveryUseCase from a PaymentRecoveryRepository
 * through PaymentUseCaseFactory.factory.
 */
package com.obnetor.xfdm.data.repository.payment;

import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository;

import com.obnetor.xfdm.domain.usecase.payment.RetryPaymentRecoveryUseCase;

public abstract class PaymentSubscriptionModule_Companion_ProvideCancelSubscriptionUseCaseFactory implements dagger.internal.e {
    public static RetryPaymentRecoveryUseCase provideRetryPaymentRecoveryUseCase(PaymentRecoveryRepository paymentRecoveryRepository) {
        // The factory's result goes through dagger.internal.d.d, and a result of another type
        // fails the cast to RetryPaymentRecoveryUseCase with ClassCastException.
        return (RetryPaymentRecoveryUseCase) dagger.internal.d.d(PaymentUseCaseFactory.factory.provideRetryPaymentRecoveryUseCase(paymentRecoveryRepository));
    }
}
