/*
 * Binds the singleton-component ad dependencies: a clock built on Instant::now, the entitlement
 * diagnostics reporter, and the ad-status source built from the user repository.
 */
package com.obnetor.xfdm.data.repository.ad

import com.obnetor.xfdm.domain.repository.UserRepository
import com.obnetor.xfdm.domain.usecase.ad.AdStatusSource
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.time.Instant

@Module
@InstallIn(SingletonComponent::class)
abstract class AdModule {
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
        fun createEntitlementUseCase(repository: UserRepository): AdStatusSource {
            return AdStatusSource(repository)
        }
    }
}
