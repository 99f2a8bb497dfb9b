/*
 * Connects room chat to Supabase Realtime: open creates a private broadcast channel per room and
 * wraps it in a handle that streams "chat" events as JSON objects. The handle counts as subscribed
 * only while the channel status is SUBSCRIBED and the client still registers this exact channel
 * for its topic. Call subscribe after open, and remove when done.
 */
package com.obnetor.xfdm.data.supabase.watchtogether

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.broadcastFlow
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.realtime
import kotlinx.serialization.json.JsonObject
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class SupabaseValraLiaChatRealtimeGateway @Inject constructor(
    private val client: SupabaseClient
) : ValraLiaChatRealtimeGateway {
    /**
     * Emits true only while the client's socket status is CONNECTED.
     */
    override fun observeOpenChannels(): Flow<Boolean> =
        client.realtime.status.map { status -> status == Realtime.Status.CONNECTED }

    override fun open(roomId: String): ValraLiaChatRealtimeHandle {
        // The topic embeds the room id, so room 42 gives watch-room-chat:42.
        val channel = client.realtime.channel("watch-room-chat:$roomId") {
            isPrivate = true
        }
        val messages = channel.broadcastFlow<JsonObject>("chat")
        return SupabaseChatHandle(channel, messages)
    }

    inner class SupabaseChatHandle(
        private val channel: RealtimeChannel,
        override val messages: Flow<JsonObject>
    ) : ValraLiaChatRealtimeHandle {
        override val isSubscribed: Flow<Boolean>
            get() = combine(
                channel.status.map { status -> status == RealtimeChannel.Status.SUBSCRIBED },
                registeredFlow()
            ) { subscribed, registered -> subscribed && registered }.distinctUntilChanged()

        override suspend fun subscribe() {
            // Returns without waiting for the join; watch isSubscribed to learn when it completes.
            channel.subscribe(blockUntilSubscribed = false)
        }

        override suspend fun remove() {
            // Status is read before removal changes it; a channel that never reached SUBSCRIBED
            // skips the wait.
            val shouldWaitForUnsubscribed = channel.status.value == RealtimeChannel.Status.SUBSCRIBED
            client.realtime.removeChannel(channel)
            if (shouldWaitForUnsubscribed) {
                // Give the channel a short time to report that it has left
                withTimeout(2000) {
                    // withTimeout throws if UNSUBSCRIBED is not seen within 2000 ms.
                    channel.status.first { status -> status == RealtimeChannel.Status.UNSUBSCRIBED }
                }
            }
        }

        // Polls whether this channel is still the one registered for its topic
        fun registeredFlow(): Flow<Boolean> = flow {
            while (true) {
                // The identity check (===) makes a newer channel under the same topic read as
                // false; repeated emissions are dropped by distinctUntilChanged in isSubscribed.
                val isRegistered = client.realtime.subscriptions[channel.topic] === channel
                emit(isRegistered)
                delay(3_000)
            }
        }
    }
}
