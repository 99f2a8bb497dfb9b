/*
 * Turns a room's realtime chat channel into a flow of ChatStreamState and keeps reconnecting until
 * the collector is cancelled. Each pass opens a channel, forwards parsed messages, subscribes, and
 * waits until the gateway's open-channel flag and the channel's subscribed flag are both true. It
 * then emits Subscribed with a rising generation, and Interrupted when either flag drops. Failed
 * or timed-out joins raise the attempt count, which drives a jittered delay before the next pass.
 */
package com.obnetor.xfdm.data.supabase.watchtogether

import app.valralia.ChatStreamState
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class ValraLiaChatChannelDriver(
    private val gateway: ValraLiaChatRealtimeGateway,
    private val parser: WatchTogetherResponseParser,
    private val readyTimeoutMillis: Long = 15000L,
    private val idleDelayMillis: Long = 500L,
    private val baseBackoffMillis: Long = 1000L,
    private val maxBackoffMillis: Long = 30000L,
    private val random: Random = Random.Default,
) {
    /**
     * Injection entry point that keeps every other tuning value at its default.
     */
    @Inject
    constructor(
        gateway: ValraLiaChatRealtimeGateway,
        parser: WatchTogetherResponseParser,
    ) : this(gateway, parser, 15000L)

    // Equal jitter: backoff d, actual uniform in [d/2, d].
    private fun nextBackoffMillis(attempt: Int): Long {
        // The shift is clamped to 16 before capping, e.g. attempt 2 gives 1000 shl 2 = 4000, while
        // attempt 16 gives 65,536,000 and is capped to 30000.
        val capped = minOf(baseBackoffMillis shl attempt.coerceIn(0, 16), maxBackoffMillis)
        val half = capped / 2
        // nextLong(half + 1) yields 0..half inclusive, so capped 4000 gives 2000..4000.
        return half + random.nextLong(half + 1)
    }

    fun events(roomId: String): Flow<ChatStreamState> = channelFlow {
        var attempt = 0
        var generation = 0L
        while (isActive) {
            val channel = gateway.open(roomId)
            try {
                // Undispatched start means collection begins before subscribe runs, so messages
                // arriving during the join are forwarded.
                val messages = launch(start = CoroutineStart.UNDISPATCHED) {
                    channel.messages.collect { message ->
                        send(ChatStreamState.Message(parser.parseMessage(message)))
                    }
                }
                // Let other coroutines run before joining the channel.
                yield()
                // Any ordinary exception counts as a failed join, but cancellation is rethrown so
                // stopping the flow is never swallowed.
                val established = try {
                    channel.subscribe()
                    val ready = withTimeoutOrNull(readyTimeoutMillis) {
                        combine(gateway.observeOpenChannels(), channel.isSubscribed) { open, playback -> open && playback }
                            .first { it }
                    }
                    ready != null
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    false
                }
                if (established) {
                    // A successful join resets attempt, so the reconnect after an interruption
                    // waits only idleDelayMillis.
                    attempt = 0
                    generation++
                    send(ChatStreamState.Subscribed(generation))
                    // Suspends for as long as both flags stay true.
                    combine(gateway.observeOpenChannels(), channel.isSubscribed) { open, playback -> open && playback }
                        .first { it.not() }
                    send(ChatStreamState.Interrupted)
                } else {
                    attempt++
                }
                messages.cancel()
            } finally {
                // Leave the channel even when cancelled; failures here are ignored.
                withContext(NonCancellable) { runCatching { channel.remove() } }
            }
            // After one failure, attempt 1 uses nextBackoffMillis(0), giving 500..1000, which is
            // never below idleDelayMillis.
            delay(if (attempt > 0) nextBackoffMillis(attempt - 1).coerceAtLeast(idleDelayMillis) else idleDelayMillis)
        }
    }
}
