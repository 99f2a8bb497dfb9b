/*
 * Registers the diagnostics layer in the singleton Hilt graph. Each @Binds maps a concrete class
 * to the interface that callers inject. The companion derives two named strings from
 * SupabaseNetworkModule.baseUrl for the probes to use.
 */
package com.obnetor.xfdm.data.repository.diagnostics

import com.obnetor.xfdm.core.network.SupabaseNetworkModule
import com.obnetor.xfdm.domain.repository.NetworkTransportRepository
import com.obnetor.xfdm.domain.repository.TaskRunner
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Named

@Module
@InstallIn(SingletonComponent::class)
abstract class DiagnosticsFactory {
    @Binds
    abstract fun createRepositoryAdapter(repository: DeviceNetworkRepositoryImpl): NetworkTransportRepository

    @Binds
    abstract fun createFlowRepositoryAdapter(repository: NetworkDiagnosticsRepositoryImpl): TaskRunner

    @Binds
    abstract fun bindTransportProbe(probe: ConnectivityTransportProbe): NetworkTransportSource

    @Binds
    abstract fun bindDnsProbe(probe: OkHttpDnsProbe): DiagnosticsReporter

    @Binds
    abstract fun bindReachabilityProbe(probe: OkHttpReachabilityProbe): DiagnosticsSource

    companion object {
        /** The host the DNS step resolves: the backend's own host. */
        @Provides
        @Named("xf_diagnostics_host")
        fun healthUrl(): String = NetworkDiagnosticsRepositoryImpl.extractHost(SupabaseNetworkModule.baseUrl)

        /**
         * OkHttpReachabilityProbe keeps this URL's scheme, port and path but replaces the host
         * with each pool host.
         */
        @Provides
        @Named("xf_diagnostics_probe_url")
        fun authHealthUrl(): String = authHealthUrl(SupabaseNetworkModule.baseUrl)

        fun authHealthUrl(baseUrl: String): String = baseUrl.trimEnd('/') + "/auth/v1/health"
    }
}
