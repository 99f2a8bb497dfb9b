/*
 * Hilt module in the singleton component that maps user-related interfaces to their
 * implementations and builds each user use case on the LibrarySearchRepository binding. The @Binds
 * methods tell Dagger which concrete class satisfies each interface. The companion's @Provides
 * methods receive that bound repository, so every use case here shares whatever UserRepositoryImpl
 * instance Dagger supplies. SignOutUseCase is the only one that also needs AdFreeSyncRepository,
 * which Dagger must resolve from elsewhere in its graph.
 */
package com.obnetor.xfdm.data.repository.user

import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository
import com.obnetor.xfdm.domain.usecase.user.ChangeAddressUseCase
import com.obnetor.xfdm.domain.usecase.user.FetchProfileUseCase
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import com.obnetor.xfdm.domain.usecase.user.ObserveUserUseCase
import com.obnetor.xfdm.domain.usecase.user.ReloadUserUseCase
import com.obnetor.xfdm.domain.usecase.user.SignOutUseCase
import com.obnetor.xfdm.domain.usecase.user.SignUpUseCase
import com.obnetor.xfdm.domain.usecase.user.UpdateProfileUseCase
import com.obnetor.xfdm.domain.usecase.user.UploadAvatarUseCase
import com.obnetor.xfdm.data.local.profile.ProfileDao
import com.obnetor.xfdm.data.local.profile.RoomProfileLocalDataSource
import com.obnetor.xfdm.data.supabase.user.SupabaseUserRemoteDataSource
import com.obnetor.xfdm.data.supabase.user.UserRemoteSource
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class UserUseCaseModule {

    /**
     * UserRepositoryImpl is exposed under the LibrarySearchRepository type, and every provider
     * below depends on that type.
     */
    @Binds
    abstract fun bindLibrarySearchRepository(impl: UserRepositoryImpl): LibrarySearchRepository

    @Binds
    abstract fun bindUserRemoteSource(impl: SupabaseUserRemoteDataSource): UserRemoteSource

    @Binds
    abstract fun bindProfileDao(impl: RoomProfileLocalDataSource): ProfileDao

    companion object {

        /**
         * None of these providers has a scope annotation, so Dagger calls them again for each
         * injection and each consumer gets a new use case instance.
         */
        @Provides
        fun provideFetchProfileUseCase(repository: LibrarySearchRepository): FetchProfileUseCase {
            return FetchProfileUseCase(repository)
        }

        @Provides
        fun provideSignUpUseCase(repository: LibrarySearchRepository): SignUpUseCase {
            return SignUpUseCase(repository)
        }

        @Provides
        fun provideObserveSessionUseCase(repository: LibrarySearchRepository): ObserveSessionUseCase {
            return ObserveSessionUseCase(repository)
        }
        @Provides
        fun provideObserveUserUseCase(repository: LibrarySearchRepository): ObserveUserUseCase {
            return ObserveUserUseCase(repository)
        }

        @Provides
        fun provideReloadUserUseCase(repository: LibrarySearchRepository): ReloadUserUseCase {
            return ReloadUserUseCase(repository)
        }

        @Provides
        fun provideUploadAvatarUseCase(repository: LibrarySearchRepository): UploadAvatarUseCase {
            return UploadAvatarUseCase(repository)
        }

        @Provides
        fun provideChangeAddressUseCase(repository: LibrarySearchRepository): ChangeAddressUseCase {
            return ChangeAddressUseCase(repository)
        }

        /**
         * This provider takes the ad-free permit repository as well as the user repository, making
         * it the only one here with two dependencies.
         */
        @Provides
        fun provideSignOutUseCase(
            repository: LibrarySearchRepository,
            adFreePermits: AdFreeSyncRepository,
        ): SignOutUseCase {
            return SignOutUseCase(repository, adFreePermits)
        }

        @Provides
        fun provideUpdateProfileUseCase(repository: LibrarySearchRepository): UpdateProfileUseCase {
            return UpdateProfileUseCase(repository)
        }

    }
}
