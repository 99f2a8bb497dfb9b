package com.obnetor.xfdm.data.repository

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

    @Binds
    abstract fun bindSearchRepository(impl: SearchRepositoryImpl): MessageRepository
}
