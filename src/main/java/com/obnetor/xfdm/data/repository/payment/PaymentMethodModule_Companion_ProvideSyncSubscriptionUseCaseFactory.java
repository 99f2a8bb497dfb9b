/*
 * Static provider that builds a SyncOrderUseCase from a PaymentRecoveryRepository, not a
 * PaymentRepository, through PaymentUseCaseFactory.factory.
 */
package com.obnetor.xfdm.data.repository.payment;

import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository;

import com.obnetor.xfdm.domain.usecase.payment.SyncOrderUseCase;

public abstract class PaymentMethodModule_Companion_ProvideSyncSubscriptionUseCaseFactory implements dagger.internal.e {
    public static SyncOrderUseCase provideSyncOrderUseCase(PaymentRecoveryRepository paymentRecoveryRepository) {
        // The recovery repository is forwarded unchanged, and the result is cast to
        // SyncOrderUseCase after dagger.internal.d.d.
        return (SyncOrderUseCase) dagger.internal.d.d(PaymentUseCaseFactory.factory.provideSyncOrderUseCase(paymentRecoveryRepository));
    }
}
