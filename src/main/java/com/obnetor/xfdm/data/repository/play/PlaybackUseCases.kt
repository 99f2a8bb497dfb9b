package com.obnetor.xfdm.data.repository.play

import com.obnetor.xfdm.domain.repository.FavoriteRepository
import com.obnetor.xfdm.domain.repository.PlaybackRepository
import com.obnetor.xfdm.domain.usecase.play.GetPlaybackRecord
import com.obnetor.xfdm.domain.usecase.play.GetPlaybackSession
import com.obnetor.xfdm.domain.usecase.play.LoadPlaybackUseCase
import com.obnetor.xfdm.domain.usecase.play.ObservePlaybackBinding
import com.obnetor.xfdm.domain.usecase.play.ObservePlaybackHistory
import com.obnetor.xfdm.domain.usecase.play.ReadyStateFallback
import com.obnetor.xfdm.domain.usecase.play.RecordWatchProgressUseCase
import com.obnetor.xfdm.domain.usecase.play.RemoveQueueItemUseCase
import com.obnetor.xfdm.domain.usecase.play.ReportCommentUseCase
import com.obnetor.xfdm.domain.usecase.play.SavePlaybackProgress
import com.obnetor.xfdm.domain.usecase.play.SearchPlaybackHistory
import com.obnetor.xfdm.domain.usecase.play.SubmitPlaybackFeedbackUseCase
import com.obnetor.xfdm.domain.usecase.play.UpdatePlaybackProgressUseCase
import com.obnetor.xfdm.domain.usecase.play.UpdatePlaybackStateUseCase

/**
 * Holds only companion factories and needs no instance. Each call builds a new use case, so
 * callers sharing one repository still get separate objects.
 */
abstract class PlaybackUseCases {
    companion object {
        /**
         * This factory takes a FavoriteRepository, while the others that take a repository use
         * PlaybackRepository.
         */
        fun createGetPlaybackSession(repository: FavoriteRepository): GetPlaybackSession {
            return GetPlaybackSession(repository)
        }

        fun createSavePlaybackProgress(repository: PlaybackRepository): SavePlaybackProgress {
            return SavePlaybackProgress(repository)
        }

        fun createGetPlaybackRecord(repository: PlaybackRepository): GetPlaybackRecord {
            return GetPlaybackRecord(repository)
        }

        fun createSearchPlaybackHistory(repository: PlaybackRepository): SearchPlaybackHistory {
            return SearchPlaybackHistory(repository)
        }

        /**
         * This and RemoveQueueItemUseCase are the only factories built without a repository.
         */
        fun createReadyStateFallback(): ReadyStateFallback {
            return ReadyStateFallback()
        }

        fun createObservePlaybackHistory(repository: PlaybackRepository): ObservePlaybackHistory {
            return ObservePlaybackHistory(repository)
        }

        fun createObservePlaybackBinding(repository: PlaybackRepository): ObservePlaybackBinding {
            return ObservePlaybackBinding(repository)
        }

        fun createLoadPlaybackUseCase(repository: PlaybackRepository): LoadPlaybackUseCase {
            return LoadPlaybackUseCase(repository)
        }

        fun createReportCommentUseCase(repository: PlaybackRepository): ReportCommentUseCase {
            return ReportCommentUseCase(repository)
        }

        fun createRemoveQueueItemUseCase(): RemoveQueueItemUseCase {
            return RemoveQueueItemUseCase()
        }

        fun createUpdatePlaybackProgressUseCase(repository: PlaybackRepository): UpdatePlaybackProgressUseCase {
            return UpdatePlaybackProgressUseCase(repository)
        }

        fun createUpdatePlaybackStateUseCase(repository: PlaybackRepository): UpdatePlaybackStateUseCase {
            return UpdatePlaybackStateUseCase(repository)
        }

        fun createSubmitPlaybackFeedbackUseCase(repository: PlaybackRepository): SubmitPlaybackFeedbackUseCase {
            return SubmitPlaybackFeedbackUseCase(repository)
        }

        fun createRecordWatchProgressUseCase(repository: PlaybackRepository): RecordWatchProgressUseCase {
            return RecordWatchProgressUseCase(repository)
        }
    }
}
