/*
 * Hilt module installed in the singleton component that binds each of four interfaces to one
 * concrete class. Any injection site that asks for the interface receives that class, so each
 * class needs its own injectable constructor.
 */
package com.obnetor.xfdm.data.repository.watchtogether

import com.obnetor.xfdm.data.supabase.watchtogether.RoomChannelRegistry
import com.obnetor.xfdm.data.supabase.watchtogether.RoomSignalSender
import com.obnetor.xfdm.data.supabase.watchtogether.SupabaseValraLiaChatRealtimeGateway
import com.obnetor.xfdm.data.supabase.watchtogether.SupabaseValraLiaRealtimeGateway
import com.obnetor.xfdm.data.supabase.watchtogether.SupabaseWatchTogetherRemoteDataSource
import com.obnetor.xfdm.data.supabase.watchtogether.ValraLiaChatRealtimeGateway
import com.obnetor.xfdm.domain.repository.SubscriptionRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class WatchTogetherModule {
    /**
     * Requests for SubscriptionRepository are served by WatchTogetherRepositoryImpl.
     */
    @Binds
    abstract fun bindRepository(impl: WatchTogetherRepositoryImpl): SubscriptionRepository

    /**
     * Room signals go out through the Supabase watch-together data source.
     */
    @Binds
    abstract fun bindRemote(impl: SupabaseWatchTogetherRemoteDataSource): RoomSignalSender

    /**
     * Room channels come from the Supabase realtime gateway.
     */
    @Binds
    abstract fun bindRoomChannels(impl: SupabaseValraLiaRealtimeGateway): RoomChannelRegistry

    /**
     * Chat channels come from their own realtime gateway, separate from room channels.
     */
    @Binds
    abstract fun bindChatChannels(impl: SupabaseValraLiaChatRealtimeGateway): ValraLiaChatRealtimeGateway
}
