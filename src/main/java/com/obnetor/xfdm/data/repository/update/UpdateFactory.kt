/*
 * Wires the app-update feature into Hilt's singleton component. Abstract @Binds methods map each
 * update interface to its concrete class, and companion @Provides methods supply the clock and the
 * two use cases. Hilt resolves the AppUpdateRepository parameter of both use-case providers
 * through bindRepository, so changing that binding changes what both use cases receive.
 */
package com.obnetor.xfdm.data.repository.update

import com.obnetor.xfdm.core.datastore.update.AppUpdateStore
import com.obnetor.xfdm.core.datastore.update.DataStoreAppUpdateStore
import com.obnetor.xfdm.data.supabase.update.SupabaseAppUpdateRemoteDataSource
import com.obnetor.xfdm.data.supabase.update.UpdateRemoteSource
import com.obnetor.xfdm.domain.repository.AppUpdateRepository
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import release.usecase.DismissOptionalUpdateUseCase
import release.usecase.CheckAppUpdateUseCase

@Module
@InstallIn(SingletonComponent::class)
abstract class UpdateFactory {
    @Binds
    internal abstract fun bindRepository(repository: AppUpdateRepositoryImpl): AppUpdateRepository

    @Binds
    abstract fun bindRemoteSource(source: SupabaseAppUpdateRemoteDataSource): UpdateRemoteSource

    @Binds
    internal abstract fun bindStore(store: DataStoreAppUpdateStore): AppUpdateStore

    companion object {
        @Provides
        fun getInstance(): Clock2 {
            // Returns the existing INSTANCE instead of constructing a clock, so every injection
            // site receives the same object even though this provider is unscoped.
            return SystemClock2.INSTANCE
        }

        /**
         * Each call builds a new CheckAppUpdateUseCase around the given repository; nothing is
         * cached.
         */
        @Provides
        fun createUpdateCheck(repository: AppUpdateRepository): CheckAppUpdateUseCase {
            return CheckAppUpdateUseCase(repository)
        }

        /**
         * Likewise returns a fresh DismissOptionalUpdateUseCase per call.
         */
        @Provides
        fun createUpdateSync(repository: AppUpdateRepository): DismissOptionalUpdateUseCase {
            return DismissOptionalUpdateUseCase(repository)
        }
    }
}
