/*
 * A Hilt module installed in the singleton component. Each abstract @Binds method maps the
 * interface it returns to the implementation it takes, so every injection of that interface in the
 * app receives that implementation. No code runs here: Dagger generates the wiring at build time,
 * and each implementation must itself be injectable. Remote sources, Room-backed local stores and
 * repository implementations are bound side by side.
 */
package com.obnetor.xfdm.data.repository

import com.obnetor.xfdm.data.local.detail.DetailDao
import com.obnetor.xfdm.data.local.detail.RoomAnimeDetailLocalDataSource
import com.obnetor.xfdm.data.local.home.HomeCacheDao
import com.obnetor.xfdm.data.local.home.RoomHomeLocalDataSource
import com.obnetor.xfdm.data.repository.comment.CommentRepositoryImpl
import com.obnetor.xfdm.data.repository.detail.AnimeDetailRepositoryImpl
import com.obnetor.xfdm.data.repository.discover.DiscoverRepositoryImpl
import com.obnetor.xfdm.data.repository.home.HomeRepositoryImpl
import com.obnetor.xfdm.data.repository.ranking.RankingRepositoryImpl
import com.obnetor.xfdm.data.repository.schedule.ScheduleRepositoryImpl
import com.obnetor.xfdm.data.repository.series.SeriesRepositoryImpl
import com.obnetor.xfdm.data.supabase.comment.SupabaseCommentRemoteDataSource
import com.obnetor.xfdm.data.supabase.detail.DetailRepository
import com.obnetor.xfdm.data.supabase.detail.SupabaseAnimeDetailRemoteDataSource
import com.obnetor.xfdm.data.supabase.discover.DiscoverRepository
import com.obnetor.xfdm.data.supabase.discover.SupabaseDiscoverRemoteDataSource
import com.obnetor.xfdm.data.supabase.home.HomeRepository
import com.obnetor.xfdm.data.supabase.home.SupabaseHomeRemoteDataSource
import com.obnetor.xfdm.data.supabase.ranking.RankingRemoteSource
import com.obnetor.xfdm.data.supabase.ranking.SupabaseRankingRemoteDataSource
import com.obnetor.xfdm.data.supabase.schedule.ScheduleRemoteSource
import com.obnetor.xfdm.data.supabase.schedule.SupabaseScheduleRemoteDataSource
import com.obnetor.xfdm.data.supabase.series.SeriesRemoteSource
import com.obnetor.xfdm.data.supabase.series.SupabaseSeriesRemoteDataSource
import com.obnetor.xfdm.domain.repository.CommentRepository
import com.obnetor.xfdm.domain.repository.EntityRepository
import com.obnetor.xfdm.domain.repository.EventUploadRepository
import com.obnetor.xfdm.domain.repository.ItemSourceRepository
import com.obnetor.xfdm.domain.repository.MediaUploadRepository
import com.obnetor.xfdm.domain.repository.UserSessionRepository
import com.obnetor.xfdm.domain.repository.ViewRecordRepository
import com.obnetor.xfdm.data.local.search.RoomSearchHistoryLocalDataSource
import com.obnetor.xfdm.data.local.search.SearchHistoryDao
import com.obnetor.xfdm.data.local.snapshot.RoomRemoteSnapshotLocalDataSource
import com.obnetor.xfdm.data.local.snapshot.SnapshotDao
import com.obnetor.xfdm.data.repository.search.SearchRepositoryImpl
import com.obnetor.xfdm.data.supabase.search.SearchRemoteSource
import com.obnetor.xfdm.data.supabase.search.SupabaseSearchRemoteDataSource
import com.obnetor.xfdm.domain.repository.MessageRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Binds the browsing area's interfaces (remote sources, local stores, repositories) to their
 * implementations.
 */
@Module
@InstallIn(SingletonComponent::class)
internal abstract class BrowseDataModule {
    @Binds
    abstract fun bindSnapshotDao(impl: RoomRemoteSnapshotLocalDataSource): SnapshotDao

    @Binds
    abstract fun bindSearchHistoryDao(impl: RoomSearchHistoryLocalDataSource): SearchHistoryDao

    @Binds
    abstract fun bindSearchRemoteSource(impl: SupabaseSearchRemoteDataSource): SearchRemoteSource

    /**
     * Injections of MessageRepository receive SearchRepositoryImpl. An interface may be bound only
     * once in the component, so a second binding of it elsewhere stops the build with a
     * duplicate-binding error.
     */
    @Binds
    abstract fun bindSearchRepository(impl: SearchRepositoryImpl): MessageRepository

    /**
     * The supabase home source is supplied wherever HomeRepository from the supabase home package
     * is injected.
     */
    @Binds
    abstract fun bindHomeRemote(impl: SupabaseHomeRemoteDataSource): HomeRepository

    @Binds
    abstract fun bindHomeCacheDao(impl: RoomHomeLocalDataSource): HomeCacheDao

    /**
     * HomeRepositoryImpl is handed out for UserSessionRepository.
     */
    @Binds
    abstract fun bindHomeRepository(impl: HomeRepositoryImpl): UserSessionRepository

    @Binds
    abstract fun bindDetailRemote(impl: SupabaseAnimeDetailRemoteDataSource): DetailRepository

    @Binds
    abstract fun bindDetailDao(impl: RoomAnimeDetailLocalDataSource): DetailDao

    /**
     * AnimeDetailRepositoryImpl is handed out for EntityRepository.
     */
    @Binds
    abstract fun bindDetailRepository(impl: AnimeDetailRepositoryImpl): EntityRepository

    @Binds
    abstract fun bindDiscoverRemote(impl: SupabaseDiscoverRemoteDataSource): DiscoverRepository

    /**
     * DiscoverRepositoryImpl is handed out for MediaUploadRepository.
     */
    @Binds
    abstract fun bindDiscoverRepository(impl: DiscoverRepositoryImpl): MediaUploadRepository

    @Binds
    abstract fun bindRankingRemote(impl: SupabaseRankingRemoteDataSource): RankingRemoteSource

    /**
     * RankingRepositoryImpl is handed out for EventUploadRepository.
     */
    @Binds
    abstract fun bindRankingRepository(impl: RankingRepositoryImpl): EventUploadRepository

    @Binds
    abstract fun bindScheduleRemote(impl: SupabaseScheduleRemoteDataSource): ScheduleRemoteSource

    /**
     * ScheduleRepositoryImpl is handed out for ItemSourceRepository.
     */
    @Binds
    abstract fun bindScheduleRepository(impl: ScheduleRepositoryImpl): ItemSourceRepository

    @Binds
    abstract fun bindSeriesRemote(impl: SupabaseSeriesRemoteDataSource): SeriesRemoteSource

    /**
     * SeriesRepositoryImpl is handed out for ViewRecordRepository.
     */
    @Binds
    abstract fun bindSeriesRepository(impl: SeriesRepositoryImpl): ViewRecordRepository

    /**
     * Written fully qualified because the imported CommentRepository is the domain interface bound
     * below. The two types share a simple name but are separate bindings.
     */
    @Binds
    abstract fun bindCommentRemote(impl: SupabaseCommentRemoteDataSource): com.obnetor.xfdm.data.supabase.comment.CommentRepository

    /**
     * Binds the imported domain CommentRepository to CommentRepositoryImpl.
     */
    @Binds
    abstract fun bindCommentRepository(impl: CommentRepositoryImpl): CommentRepository
}
