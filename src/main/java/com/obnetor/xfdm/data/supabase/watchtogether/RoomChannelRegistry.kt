package com.obnetor.xfdm.data.supabase.watchtogether

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

interface RoomChannelRegistry {
    /**
     * Returns a channel for roomId at once.
     */
    fun open(roomId: String): RoomChannel

    /** True while the realtime socket is connected. */
    fun observeRooms(): Flow<Boolean>
}

/**
 * Snapshot rows and the subscribed flag come as separate flows; connect and disconnect suspend.
 */
interface RoomChannel {
    fun observeState(): Flow<JsonObject>

    fun observeEvents(): Flow<Boolean>

    suspend fun connect()

    suspend fun disconnect()
}
