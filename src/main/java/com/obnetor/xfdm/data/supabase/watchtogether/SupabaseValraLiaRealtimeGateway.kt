/*
 * Bridges Supabase Realtime to the room channel abstractions. The gateway reports whether the
 * Realtime socket is connected, and open builds a new channel each call that streams update rows
 * for one room's snapshot. The returned handle is subscribed through connect and released through
 * disconnect.
 */
package com.obnetor.xfdm.data.supabase.watchtogether

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseExperimental
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject

class SupabaseValraLiaRealtimeGateway @Inject constructor(
    private val client: SupabaseClient,
) : RoomChannelRegistry {
    // Listen to low-level Realtime connection changes only.
    override fun observeRooms(): Flow<Boolean> = client.realtime.status.map { status ->
        status == Realtime.Status.CONNECTED
    }

    @OptIn(SupabaseExperimental::class)
    override fun open(roomId: String): RoomChannel {
        // The counter makes every topic distinct, so opening room "a" twice yields
        // "watch-room:a:1", then "watch-room:a:2", never a reused channel name.
        val channel = client.channel("watch-room:$roomId:${roomCounter.incrementAndGet()}")
        // The listener is registered here, before connect subscribes, and emits only Update
        // actions from the public schema.
        val changeFlow = channel.postgresChangeFlow<PostgresAction.Update>("public") {
            table = "watch_room_snapshots"
            filter("room_id", FilterOperator.EQ, roomId)
        }

        // Only the new row record is passed on, and old values and action metadata are dropped.
        return SupabaseValraLiaChannelHandle(channel, changeFlow.map { action -> action.record })
    }

    private inner class SupabaseValraLiaChannelHandle(
        private val channel: RealtimeChannel,
        private val rows: Flow<JsonObject>,
    ) : RoomChannel {
        override fun observeState(): Flow<JsonObject> = rows

        // Subscribe to the room channel, or remove it from the Realtime client.
        override suspend fun connect() = channel.subscribe(false)
        /**
         * Removing the channel also unsubscribes it.
         */
        override suspend fun disconnect() { client.realtime.removeChannel(channel) }

        // Listen to low-level lifecycle changes only.
        override fun observeEvents(): Flow<Boolean> = channel.status.map { it == RealtimeChannel.Status.SUBSCRIBED }
    }

    companion object {
        /**
         * It lives in the companion, so numbering is shared by all gateway instances.
         */
        private val roomCounter = AtomicLong()
    }
}
