/*
 * Wires the profile layer into Hilt's singleton component: @Binds methods map the profile
 * repository, exam remote source, avatar storage and avatar repository interfaces to concrete
 * classes, and companion-object providers build profile use cases on the ProfileRepository
 * binding. Every provider except the custom-avatar one takes only ProfileRepository, and that one
 * also takes AvatarRepository, which resolves to AvatarImageTranscoderImpl. The @Binds methods add
 * no scope and the providers are unscoped, so each injection constructs a new use case, and
 * whether repositories are shared depends on how their implementation classes are scoped.
 */
package com.obnetor.xfdm.data.repository.profile

import com.obnetor.xfdm.domain.repository.AvatarRepository
import com.obnetor.xfdm.domain.repository.ProfileRepository
import com.obnetor.xfdm.domain.usecase.profile.GetCurrentProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetFavoritesByStatusUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileBadgesUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileByIdUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileDetailsUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileHistoryUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileStatsUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileSummaryUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.ObserveProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.ObserveProfilesUseCase
import com.obnetor.xfdm.domain.usecase.profile.ProfileListUseCase
import com.obnetor.xfdm.domain.usecase.profile.SaveExamPartUseCase
import com.obnetor.xfdm.domain.usecase.profile.SaveProfileUseCase
import com.obnetor.xfdm.domain.usecase.profile.SearchProfilesUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateCustomAvatarUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateExamPartUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateExamProgressUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateFavoriteUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateProfileSettingsUseCase
import com.obnetor.xfdm.domain.usecase.profile.SubmitExamAttemptUseCase
import com.obnetor.xfdm.data.local.profile.AvatarImageTranscoderImpl
import com.obnetor.xfdm.data.supabase.avatar.AvatarStorage
import com.obnetor.xfdm.data.supabase.avatar.SupabaseAvatarRemoteDataSource
import com.obnetor.xfdm.data.supabase.profile.ProfileExamRemoteSource
import com.obnetor.xfdm.data.supabase.profile.SupabaseProfileRemoteDataSource
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class ProfileUseCaseProvider {
    /**
     * Any class injecting ProfileRepository, including every use case below, gets
     * ProfileRepositoryImpl; another binding for the same interface in this component would be a
     * duplicate-binding build error.
     */
    @Binds
    abstract fun bindProfileRepository(impl: ProfileRepositoryImpl): ProfileRepository

    /**
     * No provider below consumes ProfileExamRemoteSource; the binding only lets other injected
     * classes request the interface.
     */
    @Binds
    abstract fun bindProfileExamRemoteSource(impl: SupabaseProfileRemoteDataSource): ProfileExamRemoteSource

    /**
     * Dagger must be able to build SupabaseAvatarRemoteDataSource from its own injected
     * dependencies for this binding to resolve.
     */
    @Binds
    abstract fun bindAvatarStorage(impl: SupabaseAvatarRemoteDataSource): AvatarStorage

    /**
     * This binding is what arrives as the transcoder argument of createUpdateCustomAvatarUseCase.
     */
    @Binds
    abstract fun bindAvatarRepository(impl: AvatarImageTranscoderImpl): AvatarRepository

    companion object {

        // 프로필 관련 Use Case 제공

        @Provides
        fun createGetProfileUseCase(
            repository: ProfileRepository
        ): GetProfileUseCase {
            return GetProfileUseCase(repository)
        }

        /**
         * GetProfileUseCase and GetProfileByIdUseCase are distinct types, so each needs its own
         * provider even though both wrap the same repository.
         */
        @Provides
        fun createGetProfileByIdUseCase(
            repository: ProfileRepository
        ): GetProfileByIdUseCase {
            return GetProfileByIdUseCase(repository)
        }

        @Provides
        fun createGetProfileHistoryUseCase(
            repository: ProfileRepository
        ): GetProfileHistoryUseCase {
            return GetProfileHistoryUseCase(repository)
        }

        @Provides
        fun createGetProfileStatsUseCase(
            repository: ProfileRepository
        ): GetProfileStatsUseCase {
            return GetProfileStatsUseCase(repository)
        }

        @Provides
        fun createGetCurrentProfileUseCase(
            repository: ProfileRepository
        ): GetCurrentProfileUseCase {
            return GetCurrentProfileUseCase(repository)
        }

        @Provides
        fun createGetProfileDetailsUseCase(
            repository: ProfileRepository
        ): GetProfileDetailsUseCase {
            return GetProfileDetailsUseCase(repository)
        }

        @Provides
        fun createGetProfileBadgesUseCase(
            repository: ProfileRepository
        ): GetProfileBadgesUseCase {
            return GetProfileBadgesUseCase(repository)
        }

        @Provides
        fun createProfileListUseCase(
            repository: ProfileRepository
        ): ProfileListUseCase {
            return ProfileListUseCase(repository)
        }

        @Provides
        fun createGetFavoritesByStatusUseCase(
            repository: ProfileRepository
        ): GetFavoritesByStatusUseCase {
            return GetFavoritesByStatusUseCase(repository)
        }

        @Provides
        fun createSearchProfilesUseCase(
            repository: ProfileRepository
        ): SearchProfilesUseCase {
            return SearchProfilesUseCase(repository)
        }

        @Provides
        fun createGetProfileSummaryUseCase(
            repository: ProfileRepository
        ): GetProfileSummaryUseCase {
            return GetProfileSummaryUseCase(repository)
        }

        @Provides
        fun createObserveProfileUseCase(
            repository: ProfileRepository
        ): ObserveProfileUseCase {
            return ObserveProfileUseCase(repository)
        }

        @Provides
        fun createObserveProfilesUseCase(
            repository: ProfileRepository
        ): ObserveProfilesUseCase {
            return ObserveProfilesUseCase(repository)
        }

        /**
         * The update and save providers below take the same ProfileRepository as the read
         * providers above, so reads and writes both go through the binding set by
         * bindProfileRepository.
         */
        @Provides
        fun createUpdateExamProgressUseCase(
            repository: ProfileRepository
        ): UpdateExamProgressUseCase {
            return UpdateExamProgressUseCase(repository)
        }

        @Provides
        fun createUpdateProfileSettingsUseCase(
            repository: ProfileRepository
        ): UpdateProfileSettingsUseCase {
            return UpdateProfileSettingsUseCase(repository)
        }

        @Provides
        fun createUpdateFavoriteUseCase(
            repository: ProfileRepository
        ): UpdateFavoriteUseCase {
            return UpdateFavoriteUseCase(repository)
        }
        @Provides
        fun createSaveExamPartUseCase(
            repository: ProfileRepository
        ): SaveExamPartUseCase {
            return SaveExamPartUseCase(repository)
        }

        /**
         * SubmitExamAttemptUseCase works through ProfileRepository, unlike
         * SubmitExamQuestionUseCase, which the sibling factory module builds on ContentRepository.
         */
        @Provides
        fun createSubmitExamAttemptUseCase(
            repository: ProfileRepository
        ): SubmitExamAttemptUseCase {
            return SubmitExamAttemptUseCase(repository)
        }

        /**
         * Dagger matches these parameters by type, so their order here is free, but they are
         * passed to the constructor positionally, so the call must follow the constructor's
         * parameter order.
         */
        @Provides
        fun createUpdateCustomAvatarUseCase(
            transcoder: AvatarRepository,
            repository: ProfileRepository,
        ): UpdateCustomAvatarUseCase {
            // Both dependencies need bindings in the component; both come from the @Binds methods
            // above, so dropping either breaks this provider at compile time.
            return UpdateCustomAvatarUseCase(transcoder, repository)
        }

        @Provides
        fun createSaveProfileUseCase(
            repository: ProfileRepository
        ): SaveProfileUseCase {
            return SaveProfileUseCase(repository)
        }

        @Provides
        fun createUpdateExamPartUseCase(
            repository: ProfileRepository
        ): UpdateExamPartUseCase {
            return UpdateExamPartUseCase(repository)
        }
    }

}
