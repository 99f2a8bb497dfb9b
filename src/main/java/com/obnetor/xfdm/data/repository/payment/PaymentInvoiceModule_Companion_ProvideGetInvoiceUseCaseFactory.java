/*
 * Static provider that builds a GetOrderStatusUseCase from a PaymentRepository through
 * PaymentUseCaseFactory.factory.
 */
package com.obnetor.xfdm.data.repository.payment;

import com.obnetor.xfdm.domain.repository.PaymentRepository;

import com.obnetor.xfdm.domain.usecase.payment.GetOrderStatusUseCase;

public abstract class PaymentInvoiceModule_Companion_ProvideGetInvoiceUseCaseFactory implements dagger.internal.e {
    public static GetOrderStatusUseCase provideGetOrderStatusUseCase(PaymentRepository paymentRepository) {
        // The cast to GetOrderStatusUseCase follows dagger.internal.d.d, and no other checks or
        // caching happen here.
        return (GetOrderStatusUseCase) dagger.internal.d.d(PaymentUseCaseFactory.factory.provideGetOrderStatusUseCase(paymentRepository));
    }
}
