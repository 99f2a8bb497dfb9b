/*
 * Wires playback dependencies into the app-wide Hilt graph. The abstract @Binds methods tell
 * Dagger which concrete class to hand out when an interface is requested. The companion's
 * @Provides methods build use cases from those interfaces, so a request for LoadDanmakuUseCase
 * first resolves PlaybackRepository to PlaybackRepositoryImpl. The @Provides methods carry no
 * scope, so Dagger calls them again for every injection.
 */
package com.obnetor.xfdm.data.repository.play

import com.obnetor.xfdm.data.supabase.play.CommentRemoteSource
import com.obnetor.xfdm.data.supabase.play.EpisodeRemoteSource
import com.obnetor.xfdm.data.supabase.play.PlayRemoteSource
import com.obnetor.xfdm.data.supabase.play.SupabasePlaybackRemoteDataSource
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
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
import com.obnetor.xfdm.domain.usecase.play.LoadDanmakuUseCase
import com.obnetor.xfdm.domain.usecase.play.GetMyPlaybackReportsUseCase
import com.obnetor.xfdm.domain.usecase.play.SubmitPlaybackFeedbackUseCase
import com.obnetor.xfdm.domain.usecase.play.UpdatePlaybackProgressUseCase
import com.obnetor.xfdm.domain.usecase.play.UpdatePlaybackStateUseCase

@Module
@InstallIn(SingletonComponent::class)
abstract class PlaybackUseCases {
    /**
     * Every PlaybackRepository parameter in the providers below resolves through this binding, and
     * PlaybackRepositoryImpl must be constructible by Dagger or the graph fails to build.
     */
    @Binds
    abstract fun bindPlaybackRepository(impl: PlaybackRepositoryImpl): PlaybackRepository

    /**
     * This binding and the next two map three interfaces onto one class, so requests for
     * CommentRemoteSource, PlayRemoteSource and EpisodeRemoteSource all receive a
     * SupabasePlaybackRemoteDataSource.
     */
    @Binds
    abstract fun bindPlaybackRemoteSource(impl: SupabasePlaybackRemoteDataSource): CommentRemoteSource

    @Binds
    abstract fun bindDownloadRemoteSource(impl: SupabasePlaybackRemoteDataSource): PlayRemoteSource

    @Binds
    abstract fun bindCastRemoteSource(impl: SupabasePlaybackRemoteDataSource): EpisodeRemoteSource

    /**
     * Satisfies the FavoriteRepository that createGetPlaybackSession consumes, and binding the
     * same interface a second time in the component would be a duplicate-binding error.
     */
    @Binds
    abstract fun bindDanmakuLocalFilter(impl: DanmakuLocalFilterRepositoryImpl): FavoriteRepository

    companion object {
        @Provides
        fun createGetPlaybackSession(repository: FavoriteRepository): GetPlaybackSession {
            return GetPlaybackSession(repository)
        }

        /**
         * This provider and the remaining ones that take a repository pass the bound
         * PlaybackRepositoryImpl straight into the use case constructor.
         */
        @Provides
        fun createLoadDanmakuUseCase(repository: PlaybackRepository): LoadDanmakuUseCase {
            return LoadDanmakuUseCase(repository)
        }

        @Provides
        fun createGetPlaybackRecord(repository: PlaybackRepository): GetPlaybackRecord {
            return GetPlaybackRecord(repository)
        }

        @Provides
        fun createGetMyPlaybackReportsUseCase(repository: PlaybackRepository): GetMyPlaybackReportsUseCase {
            return GetMyPlaybackReportsUseCase(repository)
        }

        @Provides
        fun createReadyStateFallback(): ReadyStateFallback {
            return ReadyStateFallback()
        }

        @Provides
        fun createObservePlaybackHistory(repository: PlaybackRepository): ObservePlaybackHistory {
            return ObservePlaybackHistory(repository)
        }

        @Provides
        fun createObservePlaybackBinding(repository: PlaybackRepository): ObservePlaybackBinding {
            return ObservePlaybackBinding(repository)
        }

        @Provides
        fun createLoadPlaybackUseCase(repository: PlaybackRepository): LoadPlaybackUseCase {
            return LoadPlaybackUseCase(repository)
        }

        @Provides
        fun createReportCommentUseCase(repository: PlaybackRepository): ReportCommentUseCase {
            return ReportCommentUseCase(repository)
        }

        @Provides
        fun createRemoveQueueItemUseCase(): RemoveQueueItemUseCase {
            return RemoveQueueItemUseCase()
        }

        @Provides
        fun createUpdatePlaybackProgressUseCase(repository: PlaybackRepository): UpdatePlaybackProgressUseCase {
            return UpdatePlaybackProgressUseCase(repository)
        }

        @Provides
        fun createUpdatePlaybackStateUseCase(repository: PlaybackRepository): UpdatePlaybackStateUseCase {
            return UpdatePlaybackStateUseCase(repository)
        }

        @Provides
        fun createSubmitPlaybackFeedbackUseCase(repository: PlaybackRepository): SubmitPlaybackFeedbackUseCase {
            return SubmitPlaybackFeedbackUseCase(repository)
        }

        @Provides
        fun createRecordWatchProgressUseCase(repository: PlaybackRepository): RecordWatchProgressUseCase {
            return RecordWatchProgressUseCase(repository)
        }
    }
}
