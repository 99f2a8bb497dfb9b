package com.obnetor.xfdm.data.supabase.watchtogether

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

interface ValraLiaChatRealtimeGateway {
    /** True while the realtime socket is connected. */
    fun observeOpenChannels(): Flow<Boolean>

    /**
     * Returns a chat channel for roomId at once.
     */
    fun open(roomId: String): ValraLiaChatRealtimeHandle
}

/**
 * Chat messages and the subscribed flag come as separate flows; subscribe and remove suspend.
 */
interface ValraLiaChatRealtimeHandle {
    val messages: Flow<JsonObject>

    val isSubscribed: Flow<Boolean>

    suspend fun subscribe()

    suspend fun remove()
}
