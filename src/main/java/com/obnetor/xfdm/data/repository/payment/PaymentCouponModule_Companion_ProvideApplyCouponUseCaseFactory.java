/*
 * Static provider that builds a GetMembershipExpiryUseCase from a PaymentRepository through
 * PaymentUseCaseFactory.factory.
 */
package com.obnetor.xfdm.data.repository.payment;

import com.obnetor.xfdm.domain.repository.PaymentRepository;

import com.obnetor.xfdm.domain.usecase.payment.GetMembershipExpiryUseCase;

public abstract class PaymentCouponModule_Companion_ProvideApplyCouponUseCaseFactory implements dagger.internal.e {
    public static GetMembershipExpiryUseCase provideGetMembershipExpiryUseCase(PaymentRepository paymentRepository) {
        // Each call delegates anew, and the result is cast after dagger.internal.d.d, so a result
        // of another type throws ClassCastException.
        return (GetMembershipExpiryUseCase) dagger.internal.d.d(PaymentUseCaseFactory.factory.provideGetMembershipExpiryUseCase(paymentRepository));
    }
}
