/*
 * Static provider that combines a PaymentRecoveryRepository and an AdFreeSyncRepository into a
 * SyncPaidOrderMembershipUseCase through PaymentUseCaseFactory.factory.
 */
package com.obnetor.xfdm.data.repository.payment;

import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository;
import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository;
import com.obnetor.xfdm.domain.usecase.payment.SyncPaidOrderMembershipUseCase;

public abstract class SyncPaidOrderMembershipModule_Companion_ProvideSyncPaidOrderMembershipUseCaseFactory implements dagger.internal.e {
    public static SyncPaidOrderMembershipUseCase provideSyncPaidOrderMembershipUseCase(PaymentRecoveryRepository paymentRecoveryRepository, AdFreeSyncRepository adFreeSyncRepository) {
        // Both repositories are forwarded unchanged and in order, and the result passes through
        // dagger.internal.d.d before the cast to SyncPaidOrderMembershipUseCase.
        return (SyncPaidOrderMembershipUseCase) dagger.internal.d.d(PaymentUseCaseFactory.factory.provideSyncPaidOrderMembershipUseCase(paymentRecoveryRepository, adFreeSyncRepository));
    }
}
