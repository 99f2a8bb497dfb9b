/*
 * Static provider that needs two repositories, a PaymentRecoveryRepository and an
 * AdFreeSyncRepository, and builds a RefreshMembershipSessionUseCase from both through
 * PaymentUseCaseFactory.factory.
 */
package com.obnetor.xfdm.data.repository.payment;

import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository;
import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository;
import com.obnetor.xfdm.domain.usecase.payment.RefreshMembershipSessionUseCase;

public abstract class RefreshMembershipSessionModule_Companion_ProvideRefreshMembershipSessionUseCaseFactory implements dagger.internal.e {
    public static RefreshMembershipSessionUseCase provideRefreshMembershipSessionUseCase(PaymentRecoveryRepository paymentRecoveryRepository, AdFreeSyncRepository adFreeSyncRepository) {
        // Both arguments reach the factory in the order received, and the result is cast after
        // dagger.internal.d.d, so a mismatched type throws ClassCastException.
        return (RefreshMembershipSessionUseCase) dagger.internal.d.d(PaymentUseCaseFactory.factory.provideRefreshMembershipSessionUseCase(paymentRecoveryRepository, adFreeSyncRepository));
    }
}
