package com.obnetor.xfdm.data.repository.payment

import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.repository.PaymentRecoveryRepository
import com.obnetor.xfdm.domain.repository.PaymentRepository
import com.obnetor.xfdm.domain.usecase.payment.CancelOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.CreateOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetMembershipExpiryUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetOrderStatusUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetPaymentMethodsUseCase
import com.obnetor.xfdm.domain.usecase.payment.RefreshMembershipSessionUseCase
import com.obnetor.xfdm.domain.usecase.payment.RetryPaymentRecoveryUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncPaidOrderMembershipUseCase
import com.obnetor.xfdm.domain.usecase.payment.UpdateOrderStateUseCase

/**
 * Abstract with only companion members, so callers reach these functions through the class name
 * and never create an instance. Every call builds a new use case; nothing is cached here.
 */
abstract class PaymentUseCaseFactory {

    companion object {

        /**
         * The six factories from here down each wrap only the PaymentRepository passed in.
         */
        fun createCreateOrderUseCase(
            repository: PaymentRepository
        ): CreateOrderUseCase = CreateOrderUseCase(repository)

        fun createGetPaymentMethodsUseCase(
            repository: PaymentRepository
        ): GetPaymentMethodsUseCase = GetPaymentMethodsUseCase(repository)

        fun createGetOrderStatusUseCase(
            repository: PaymentRepository
        ): GetOrderStatusUseCase = GetOrderStatusUseCase(repository)

        fun createCancelOrderUseCase(
            repository: PaymentRepository
        ): CancelOrderUseCase = CancelOrderUseCase(repository)

        fun createUpdateOrderStateUseCase(
            repository: PaymentRepository
        ): UpdateOrderStateUseCase = UpdateOrderStateUseCase(repository)

        fun createGetMembershipExpiryUseCase(
            repository: PaymentRepository
        ): GetMembershipExpiryUseCase = GetMembershipExpiryUseCase(repository)

        /**
         * Membership sync needs both the recovery coordinator and the ad-free permit repository,
         * passed in the same order as the constructor takes them.
         */
        fun createSyncPaidOrderMembershipUseCase(
            coordinator: PaymentRecoveryRepository,
            adFreePermits: AdFreeSyncRepository
        ): SyncPaidOrderMembershipUseCase = SyncPaidOrderMembershipUseCase(
            coordinator,
            adFreePermits
        )

        fun createRefreshMembershipSessionUseCase(
            coordinator: PaymentRecoveryRepository,
            adFreePermits: AdFreeSyncRepository
        ): RefreshMembershipSessionUseCase = RefreshMembershipSessionUseCase(
            coordinator,
            adFreePermits
        )

        /**
         * Order sync and recovery retry take only the coordinator, with no ad-free permits.
         */
        fun createSyncOrderUseCase(
            coordinator: PaymentRecoveryRepository
        ): SyncOrderUseCase = SyncOrderUseCase(coordinator)

        fun createRetryPaymentRecoveryUseCase(
            coordinator: PaymentRecoveryRepository
        ): RetryPaymentRecoveryUseCase = RetryPaymentRecoveryUseCase(coordinator)
    }
}
