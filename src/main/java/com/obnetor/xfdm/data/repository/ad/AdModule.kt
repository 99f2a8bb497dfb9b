/*
 * Binds the singleton-component ad dependencies: the ad repositories and data sources, a clock built
 * on Instant::now, the entitlement diagnostics reporter, and the ad-status source built from the
 * privacy consent stream.
 */
package com.obnetor.xfdm.data.repository.ad

import com.obnetor.xfdm.data.local.ad.AdCacheStore
import com.obnetor.xfdm.data.local.ad.AdDao
import com.obnetor.xfdm.data.local.ad.AdPlacementDao
import com.obnetor.xfdm.data.local.ad.DataStoreAdFreeEntitlementLocalDataSource
import com.obnetor.xfdm.data.local.ad.DataStoreAdFrequencyLocalDataSource
import com.obnetor.xfdm.data.local.ad.DataStoreAdRuntimeConfigLocalDataSource
import com.obnetor.xfdm.data.supabase.ad.AdRemoteSource
import com.obnetor.xfdm.data.supabase.ad.AdSetSource
import com.obnetor.xfdm.data.supabase.ad.SupabaseAdMaterialRemoteDataSource
import com.obnetor.xfdm.data.supabase.ad.SupabaseAndroidAdConfigRemoteDataSource
import com.obnetor.xfdm.domain.repository.BulkActionRepository
import com.obnetor.xfdm.domain.repository.SyncScheduleRepository
import com.obnetor.xfdm.domain.repository.UserPreferenceRepository
import com.obnetor.xfdm.domain.repository.ValueStreamSource
import com.obnetor.xfdm.domain.usecase.ad.AdStatusSource
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.time.Instant

@Module
@InstallIn(SingletonComponent::class)
abstract class AdModule {
    @Binds
    abstract fun bindRuntimeConfigRepository(impl: AdRuntimeConfigRepositoryImpl): UserPreferenceRepository

    @Binds
    abstract fun bindEntitlementRepository(impl: AdFreeEntitlementRepositoryImpl): SyncScheduleRepository

    @Binds
    abstract fun bindMaterialRepository(impl: OperationalAdMaterialRepositoryImpl): BulkActionRepository

    @Binds
    abstract fun bindPrivacyConsent(impl: AdPrivacyConsentRepositoryImpl): ValueStreamSource<Boolean>

    @Binds
    abstract fun bindConfigRemote(impl: SupabaseAndroidAdConfigRemoteDataSource): AdRemoteSource

    @Binds
    abstract fun bindMaterialRemote(impl: SupabaseAdMaterialRemoteDataSource): AdSetSource

    @Binds
    abstract fun bindConfigCache(impl: DataStoreAdRuntimeConfigLocalDataSource): AdCacheStore

    @Binds
    abstract fun bindLeaseStore(impl: DataStoreAdFreeEntitlementLocalDataSource): AdDao

    @Binds
    abstract fun bindFrequencyStore(impl: DataStoreAdFrequencyLocalDataSource): AdPlacementDao

    companion object {
        /**
         * This provider is unscoped, so each injection gets a new AdClock; the reporter below is
         * always the same object.
         */
        @Provides
        fun createFrameClock(): AdClock = AdClock(Instant::now)

        @Provides
        fun getAdFreeEntitlementLogger(): AdFreeDiagnosticsReporter {
            return AdFreeEntitlementLogger
        }

        @Provides
        fun createEntitlementUseCase(repository: ValueStreamSource<Boolean>): AdStatusSource {
            return AdStatusSource(repository)
        }
    }
}
