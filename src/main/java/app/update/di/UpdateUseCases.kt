/*
 * Factory for the update use cases: each function builds one use case around the
 * FeedbackRepository it is given. Nothing is kept here, so every call constructs a new instance.
 */
package app.update.di

import com.obnetor.xfdm.domain.repository.FeedbackRepository
import usecase.CheckUpdateUseCase
import usecase.DownloadPatchUseCase
import usecase.RecordDecisionUseCase
import usecase.ReportFailureUseCase
import usecase.SuppressOptionalUseCase
import usecase.ResolveRecoveryUseCase
import usecase.ObserveStateUseCase

/**
 * Abstract and holding only a companion object, so its functions are called on the class name, as
 * UpdateUseCases.createCheckUpdateUseCase(repository).
 */
abstract class UpdateUseCases {
    companion object {
        fun createCheckUpdateUseCase(repository: FeedbackRepository) = CheckUpdateUseCase(repository)

        fun createDownloadPatchUseCase(repository: FeedbackRepository) = DownloadPatchUseCase(repository)

        fun createRecordDecisionUseCase(repository: FeedbackRepository) = RecordDecisionUseCase(repository)

        fun createReportFailureUseCase(repository: FeedbackRepository) = ReportFailureUseCase(repository)

        fun createSuppressOptionalUseCase(repository: FeedbackRepository) = SuppressOptionalUseCase(repository)

        fun createResolveRecoveryUseCase(repository: FeedbackRepository) = ResolveRecoveryUseCase(repository)

        fun createObserveStateUseCase(repository: FeedbackRepository) = ObserveStateUseCase(repository)
    }
}
