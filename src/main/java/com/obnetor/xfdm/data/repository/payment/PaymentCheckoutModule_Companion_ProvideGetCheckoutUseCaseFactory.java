/*
 * Static provider that builds a GetPaymentMethodsUseCase from a PaymentRepository through
 * PaymentUseCaseFactory.factory.
 */
package com.obnetor.xfdm.data.repository.payment;

import com.obnetor.xfdm.domain.repository.PaymentRepository;

import com.obnetor.xfdm.domain.usecase.payment.GetPaymentMethodsUseCase;

public abstract class PaymentCheckoutModule_Companion_ProvideGetCheckoutUseCaseFactory implements dagger.internal.e {
    public static GetPaymentMethodsUseCase provideGetPaymentMethodsUseCase(PaymentRepository paymentRepository) {
        // The repository is forwarded unchanged, and the factory's result goes through
        // dagger.internal.d.d before the cast to GetPaymentMethodsUseCase.
        return (GetPaymentMethodsUseCase) dagger.internal.d.d(PaymentUseCaseFactory.factory.provideGetPaymentMethodsUseCase(paymentRepository));
    }
}
