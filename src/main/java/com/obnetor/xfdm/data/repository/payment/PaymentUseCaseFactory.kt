/*
 * Wires the payment layer into Hilt's application-wide component. Three bindings map the payment
 * repository, remote source and recovery repository interfaces to their implementations, and the
 * companion's providers build use cases on top of them. The order, method, status, cancel, state
 * and expiry use cases take PaymentRepository. The membership sync, session refresh, order sync
 * and recovery retry use cases take PaymentRecoveryRepository, and two of them also take an
 * AdFreeSyncRepository.
 */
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
import com.obnetor.xfdm.data.supabase.payment.PaymentRemoteSource
import com.obnetor.xfdm.data.supabase.payment.SupabasePaymentRemoteDataSource
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class PaymentUseCaseFactory {

    /**
     * Any injection point that asks for PaymentRepository receives PaymentRepositoryImpl, so the
     * first six providers below depend on this binding.
     */
    @Binds
    abstract fun bindPaymentRepository(impl: PaymentRepositoryImpl): PaymentRepository

    @Binds
    abstract fun bindPaymentRemoteSource(impl: SupabasePaymentRemoteDataSource): PaymentRemoteSource

    @Binds
    internal abstract fun bindPaymentRecoveryRepository(impl: DefaultPaymentRecoveryCoordinator): PaymentRecoveryRepository

    companion object {

        /**
         * No provider carries a scope annotation, so Dagger constructs a new use case for each
         * injection point, while the repository is resolved through the binding above.
         */
        @Provides
        fun createCreateOrderUseCase(
            repository: PaymentRepository
        ): CreateOrderUseCase = CreateOrderUseCase(repository)

        @Provides
        fun createGetPaymentMethodsUseCase(
            repository: PaymentRepository
        ): GetPaymentMethodsUseCase = GetPaymentMethodsUseCase(repository)

        @Provides
        fun createGetOrderStatusUseCase(
            repository: PaymentRepository
        ): GetOrderStatusUseCase = GetOrderStatusUseCase(repository)

        @Provides
        fun createCancelOrderUseCase(
            repository: PaymentRepository
        ): CancelOrderUseCase = CancelOrderUseCase(repository)

        @Provides
        fun createUpdateOrderStateUseCase(
            repository: PaymentRepository
        ): UpdateOrderStateUseCase = UpdateOrderStateUseCase(repository)

        @Provides
        fun createGetMembershipExpiryUseCase(
            repository: PaymentRepository
        ): GetMembershipExpiryUseCase = GetMembershipExpiryUseCase(repository)

        /**
         * Membership sync needs both the recovery coordinator and the ad-free sync repository, so
         * Dagger resolves both before the use case is built.
         */
        @Provides
        fun createSyncPaidOrderMembershipUseCase(
            coordinator: PaymentRecoveryRepository,
            adFreePermits: AdFreeSyncRepository
        ): SyncPaidOrderMembershipUseCase = SyncPaidOrderMembershipUseCase(
            coordinator,
            adFreePermits
        )

        @Provides
        fun createRefreshMembershipSessionUseCase(
            coordinator: PaymentRecoveryRepository,
            adFreePermits: AdFreeSyncRepository
        ): RefreshMembershipSessionUseCase = RefreshMembershipSessionUseCase(
            coordinator,
            adFreePermits
        )

        /**
         * Order sync and recovery retry depend only on the recovery coordinator, which resolves to
         * DefaultPaymentRecoveryCoordinator through the internal binding.
         */
        @Provides
        fun createSyncOrderUseCase(
            coordinator: PaymentRecoveryRepository
        ): SyncOrderUseCase = SyncOrderUseCase(coordinator)

        @Provides
        fun createRetryPaymentRecoveryUseCase(
            coordinator: PaymentRecoveryRepository
        ): RetryPaymentRecoveryUseCase = RetryPaymentRecoveryUseCase(coordinator)
    }
}
