/*
 * Static provider that builds an UpdateOrderStateUseCase from a PaymentRepository through
 * PaymentUseCaseFactory.factory.
 */
package com.obnetor.xfdm.data.repository.payment;

import com.obnetor.xfdm.domain.repository.PaymentRepository;

import com.obnetor.xfdm.domain.usecase.payment.UpdateOrderStateUseCase;

public abstract class PaymentReceiptModule_Companion_ProvideGetReceiptUseCaseFactory implements dagger.internal.e {
    public static UpdateOrderStateUseCase provideUpdateOrderStateUseCase(PaymentRepository paymentRepository) {
        // This class holds no state, so each call reaches the factory again before
        // dagger.internal.d.d and the cast.
        return (UpdateOrderStateUseCase) dagger.internal.d.d(PaymentUseCaseFactory.factory.provideUpdateOrderStateUseCase(paymentRepository));
    }
}
