/*
 * Supplies AdRuntimeConfigLogger as the AdRuntimeConfigReporter for the singleton component; every
 * injection receives the same object.
 */
package com.obnetor.xfdm.data.repository.ad

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class AdLoggingModule {
    companion object {
        @Provides
        fun getLogger(): AdRuntimeConfigReporter = AdRuntimeConfigLogger
    }
}
