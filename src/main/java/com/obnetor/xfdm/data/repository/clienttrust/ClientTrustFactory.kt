/*
 * Hilt module for the singleton component that maps the client-trust interfaces to concrete
 * classes. It covers the sync toggle repository, the remote data source, the proof client, the
 * DataStore-backed session store and the captcha client. Its companion also supplies a clock and
 * an adapter built from the bound SyncToggleRepository.
 */
package com.obnetor.xfdm.data.repository.clienttrust

import app.badge.service.BadgeRepositoryAdapter
import com.obnetor.xfdm.core.datastore.clienttrust.ClientTrustStore
import com.obnetor.xfdm.core.datastore.clienttrust.DataStoreClientTrustSessionStore
import com.obnetor.xfdm.core.security.ActivityGuard
import com.obnetor.xfdm.core.security.DefaultClientTrustProofClient
import com.obnetor.xfdm.core.security.GTCaptcha4GeetestClient
import com.obnetor.xfdm.core.security.SecurityChecker
import com.obnetor.xfdm.data.supabase.clienttrust.ClientTrustRepository
import com.obnetor.xfdm.data.supabase.clienttrust.SupabaseClientTrustRemoteDataSource
import com.obnetor.xfdm.domain.repository.SyncToggleRepository
import com.obnetor.xfdm.core.network.DefaultClientSessionProvider
import com.obnetor.xfdm.core.network.StatusSource
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class ClientTrustFactory {
    @Binds
    abstract fun bindSyncToggleRepository(impl: ClientTrustRepositoryImpl): SyncToggleRepository

    @Binds
    abstract fun bindClientTrustRepository(impl: SupabaseClientTrustRemoteDataSource): ClientTrustRepository

    @Binds
    abstract fun bindSecurityChecker(impl: DefaultClientTrustProofClient): SecurityChecker

    @Binds
    abstract fun bindClientTrustStore(impl: DataStoreClientTrustSessionStore): ClientTrustStore

    /**
     * Any class that injects ActivityGuard receives GTCaptcha4GeetestClient.
     */
    @Binds
    abstract fun bindCaptchaClient(impl: GTCaptcha4GeetestClient): ActivityGuard

    companion object {
        /**
         * Returns the shared SystemClock.INSTANCE, so every injection of ClockSource gets the same
         * object.
         */
        @Provides
        fun createClientTrustPolicy(): ClockSource = SystemClock.INSTANCE

        /**
         * The SyncToggleRepository passed in resolves through the binding above to
         * ClientTrustRepositoryImpl, so the adapter wraps that class.
         */
        @Provides
        fun createClientTrustStore(
            repository: SyncToggleRepository,
        ): BadgeRepositoryAdapter = BadgeRepositoryAdapter(repository)
    }
}
