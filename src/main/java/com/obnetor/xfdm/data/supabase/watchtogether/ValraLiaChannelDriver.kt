/*
 * Turns one room's channel into a flow of snapshot states that keeps reconnecting while the
 * collector is active. Each pass opens a handle, forwards parsed state rows, connects, and waits
 * up to the ready timeout for both room and event streams to report true. On success it emits
 * Subscribed with a rising generation, then Interrupted once either stream turns false. Failed
 * passes add to a counter that sets a jittered backoff, and every opened handle is disconnected
 * even on cancellation.
 */
package com.obnetor.xfdm.data.supabase.watchtogether

import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import app.valralia.RoomSnapshotState

class ValraLiaChannelDriver(
    private val gateway: RoomChannelRegistry,
    private val parser: WatchTogetherResponseParser,
    private val readyTimeoutMillis: Long = 15_000L,
    private val baseDelayMillis: Long = 1_000L,
    private val maxDelayMillis: Long = 30_000L,
    private val random: Random = Random.Default,
) {
    /**
     * Injection constructor keeps the default backoff settings and a 15-second ready timeout.
     */
    @Inject
    constructor(
        gateway: RoomChannelRegistry,
        parser: WatchTogetherResponseParser,
    ) : this(gateway, parser, 15_000L)

    // Exponential backoff capped at maxDelayMillis, with jitter over its upper half.
    private fun backoffDelay(attempt: Int) =
        (minOf(baseDelayMillis shl attempt.coerceIn(0, 16), maxDelayMillis) / 2).let { half ->
            half + random.nextLong(1 + half)
        }

    fun events(roomId: String): Flow<RoomSnapshotState> = channelFlow {
        var generation = 0L
        var failures = 0
        while (isActive) {
            val handle = gateway.open(roomId)
            try {
                // Undispatched start makes the row collector subscribe before connect is called,
                // and the yield lets it run.
                val rows = launch(start = CoroutineStart.UNDISPATCHED) {
                    handle.observeState().collect { row ->
                        send(RoomSnapshotState.Row(parser.parseSnapshot(row)))
                    }
                }
                yield()
                val ready = try {
                    handle.connect()
                    withTimeoutOrNull(readyTimeoutMillis) {
                        combine(gateway.observeRooms(), handle.observeEvents()) { r, e -> r && e }
                            .first { it }
                    } != null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
                if (ready) {
                    // A successful pass clears the counter, so reconnecting after an interruption
                    // skips the delay.
                    failures = 0
                    send(RoomSnapshotState.Subscribed(++generation))
                    combine(gateway.observeRooms(), handle.observeEvents()) { r, e -> r && e }
                        .first { !it }
                    send(RoomSnapshotState.Interrupted)
                } else {
                    // With defaults, one failure waits 500 to 1000 ms; three failures use attempt
                    // 2, giving 4000 ms halved, so 2000 to 4000 ms.
                    failures++
                }
                rows.cancel()
            } finally {
                withContext(NonCancellable) { runCatching { handle.disconnect() } }
            }
            // Wait before reconnecting only after failed attempts.
            if (failures > 0) delay(backoffDelay(failures - 1))
        }
    }
}
