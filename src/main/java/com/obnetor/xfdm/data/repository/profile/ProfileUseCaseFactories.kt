/*
 * Registers Hilt bindings in the singleton component for profile draft and submission work:
 * ContentRepository resolves to ExamSubmissionRepositoryImpl, and every use case provided here is
 * built on that one repository binding. @Binds methods must be abstract, so the module is an
 * abstract class, and the factory methods sit in the companion object so Dagger can call them
 * without a module instance. None of the providers has a scope annotation, so each injection point
 * receives a newly constructed use case.
 */
package com.obnetor.xfdm.data.repository.profile

import com.obnetor.xfdm.domain.repository.ContentRepository
import com.obnetor.xfdm.domain.usecase.profile.SetContributorVisibilityUseCase
import com.obnetor.xfdm.domain.usecase.profile.ClearDraftUseCase
import com.obnetor.xfdm.domain.usecase.profile.WithdrawSubmissionUseCase
import com.obnetor.xfdm.domain.usecase.profile.ListMySubmissionsUseCase
import com.obnetor.xfdm.domain.usecase.profile.SubmitExamQuestionUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileSettingsUseCase
import com.obnetor.xfdm.domain.usecase.profile.LoadDraftUseCase
import com.obnetor.xfdm.domain.usecase.profile.SaveDraftUseCase
import com.obnetor.xfdm.domain.usecase.profile.ReviseSubmissionUseCase
import com.obnetor.xfdm.data.supabase.profile.ProfileRemoteSource
import com.obnetor.xfdm.data.supabase.profile.SupabaseExamSubmissionRemoteDataSource
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class ProfileUseCaseFactories {
    /**
     * Dagger must be able to construct ExamSubmissionRepositoryImpl itself, and a second
     * ContentRepository binding in the same component fails the build as a duplicate.
     */
    @Binds
    abstract fun bindContentRepository(impl: ExamSubmissionRepositoryImpl): ContentRepository

    /**
     * No provider in this module consumes ProfileRemoteSource; the binding only lets other
     * injected classes in the singleton graph request the interface.
     */
    @Binds
    abstract fun bindSubmissionRemoteSource(impl: SupabaseExamSubmissionRemoteDataSource): ProfileRemoteSource

    companion object {

        // Profile 관련 UseCase Factory 메서드들

        @Provides
        fun createClearDraftUseCase(
            repository: ContentRepository
        ): ClearDraftUseCase {
            // The use case receives whatever instance the ContentRepository binding yields; the
            // @Binds above adds no scope of its own.
            return ClearDraftUseCase(repository)
        }

        @Provides
        fun createGetProfileSettingsUseCase(
            repository: ContentRepository
        ): GetProfileSettingsUseCase {
            return GetProfileSettingsUseCase(repository)
        }

        @Provides
        fun createListMySubmissionsUseCase(
            repository: ContentRepository
        ): ListMySubmissionsUseCase {
            return ListMySubmissionsUseCase(repository)
        }

        @Provides
        fun createLoadDraftUseCase(
            repository: ContentRepository
        ): LoadDraftUseCase {
            return LoadDraftUseCase(repository)
        }

        @Provides
        fun createReviseSubmissionUseCase(
            repository: ContentRepository
        ): ReviseSubmissionUseCase {
            return ReviseSubmissionUseCase(repository)
        }

        @Provides
        fun createSaveDraftUseCase(
            repository: ContentRepository
        ): SaveDraftUseCase {
            return SaveDraftUseCase(repository)
        }

        @Provides
        fun createSetContributorVisibilityUseCase(
            repository: ContentRepository
        ): SetContributorVisibilityUseCase {
            return SetContributorVisibilityUseCase(repository)
        }

        /**
         * SubmitExamQuestionUseCase is built on ContentRepository here, while
         * SubmitExamAttemptUseCase in the sibling profile module is built on ProfileRepository.
         */
        @Provides
        fun createSubmitExamQuestionUseCase(
            repository: ContentRepository
        ): SubmitExamQuestionUseCase {
            return SubmitExamQuestionUseCase(repository)
        }

        @Provides
        fun createWithdrawSubmissionUseCase(
            repository: ContentRepository
        ): WithdrawSubmissionUseCase {
            return WithdrawSubmissionUseCase(repository)
        }
    }
}
