/*
 * Static provider that builds a CreateOrderUseCase from a PaymentRepository through
 * PaymentUseCaseFactory.factory.
 */
package com.obnetor.xfdm.data.repository.payment;

import com.obnetor.xfdm.domain.repository.PaymentRepository;

import com.obnetor.xfdm.domain.usecase.payment.CreateOrderUseCase;

public abstract class PaymentRefundModule_Companion_ProvideCreateRefundUseCaseFactory implements dagger.internal.e {
    public static CreateOrderUseCase provideCreateOrderUseCase(PaymentRepository paymentRepository) {
        // The repository is forwarded unchanged, and the result is cast to CreateOrderUseCase
        // after dagger.internal.d.d.
        return (CreateOrderUseCase) dagger.internal.d.d(PaymentUseCaseFactory.factory.provideCreateOrderUseCase(paymentRepository));
    }
}
