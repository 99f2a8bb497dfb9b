/*
 * Wires the ad-free layer into Hilt's singleton component. The abstract @Binds members map
 * implementations to the interfaces other classes inject, and the companion @Provides functions
 * build the permit store and the domain helpers. Only createPermitStore is scoped, so one
 * AdFreeLocalStore is shared for the component's lifetime. The unscoped providers run again for
 * every injection point. AdFreeDecisionPolicy depends on ClockResolver, which Hilt obtains from
 * createTimePolicy.
 */
package com.obnetor.xfdm.data.repository.adfree

import android.content.Context
import app.permit.AdFreeLocalStore
import app.permit.PermitStoreFactory
import com.obnetor.xfdm.core.security.NativeAdFreeInstalledKids
import com.obnetor.xfdm.core.security.NativeAdFreePermitVerifier
import com.obnetor.xfdm.data.supabase.adfree.AdFreeRemoteSource
import com.obnetor.xfdm.data.supabase.adfree.SupabaseAdFreePermitRemoteDataSource
import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.repository.ItemListRepository
import com.obnetor.xfdm.domain.repository.ServiceUrlResolver
import com.obnetor.xfdm.domain.repository.SessionStateRepository
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

import com.obnetor.xfdm.domain.usecase.adfree.AdFreeDecisionPolicy
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeReconciler
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeSyncThrottle
import com.obnetor.xfdm.domain.usecase.adfree.ClockResolver

/**
 * Binds the ad-free permit layer. Each companion function call builds a new instance, so separate use
 * cases share no state unless the caller passes it in.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class AdFreeUseCaseFactory {
    /**
     * Callers asking for AdFreeSyncRepository receive AdFreePermitRepositoryImpl. Any scope comes
     * from the implementation class, not from this binding.
     */
    @Binds
    internal abstract fun bindAdFreeSyncRepository(impl: AdFreePermitRepositoryImpl): AdFreeSyncRepository

    @Binds
    internal abstract fun bindAdFreeRemoteSource(impl: SupabaseAdFreePermitRemoteDataSource): AdFreeRemoteSource

    @Binds
    abstract fun bindPermitVerifier(impl: NativeAdFreePermitVerifier): ServiceUrlResolver

    @Binds
    abstract fun bindInstalledKids(impl: NativeAdFreeInstalledKids): ItemListRepository

    /**
     * Android clock readings are injected wherever SessionStateRepository is requested.
     */
    @Binds
    abstract fun bindAdFreeClock(impl: AndroidAdFreeClock): SessionStateRepository

    companion object {
        @Provides
        @Singleton
        fun createPermitStore(@ApplicationContext context: Context): AdFreeLocalStore =
            PermitStoreFactory.createStore(context)

        @Provides
        fun createAdFreeUseCase(timePolicy: ClockResolver): AdFreeDecisionPolicy {
            return AdFreeDecisionPolicy(timePolicy)
        }

        @Provides
        fun createStatusUseCase(): AdFreeReconciler {
            return AdFreeReconciler()
        }

        @Provides
        fun createConfig(): AdFreeSyncThrottle {
            return AdFreeSyncThrottle()
        }

        @Provides
        fun createTimePolicy(): ClockResolver {
            return ClockResolver()
        }
    }
}
