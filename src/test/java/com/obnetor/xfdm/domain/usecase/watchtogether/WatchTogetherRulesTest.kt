/*
 * Plain JUnit and runTest tests of the watch-together domain rules. They cover the order in which
 * room snapshots are applied, the room position, which member may send commands, lease renewal,
 * drift correction and invite code normalisation. The open helper builds an open room with a
 * playback rate of 1.5 and a duration of 600_000 ms. Its anchor time is t0, and revision, media
 * epoch, transport and anchor position are set per call. Most checks call pure objects directly.
 * Only the renewal test runs a ValraLiaSession, against a fake SubscriptionRepository on virtual
 * time.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.ChatStreamState
import app.valralia.InviteCodeNormalizer
import app.valralia.PlaybackCommand
import app.valralia.RoomAction
import app.valralia.RoomOutcome
import app.valralia.RoomSnapshotState
import app.valralia.ValraLiaLiveness
import app.valralia.ValraLiaSelf
import app.valralia.ValraLiaState
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaPlaybackRate
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTerminalReason
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTerminalStatus
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import com.obnetor.xfdm.domain.repository.SubscriptionRepository
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaReducer.ReduceOutcome
import java.time.Instant
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WatchTogetherRulesTest {
    /**
     * Every timestamp in these tests is an offset from this instant.
     */
    private val t0 = Instant.parse("2026-12-16T10:00:00Z")
    private fun open(revision: Long, mediaEpoch: Long = 1, transport: ValraLiaTransport = ValraLiaTransport.Playing, anchorMs: Long = 10_000) =
        ValraLiaState.ValraLiaOpen("room-1", revision, 101, 1, "ep-101-r1", "r1", 600_000, transport, anchorMs, t0,
            ValraLiaPlaybackRate.X1_5, mediaEpoch, 1, "m-host", t0.plusSeconds(86_400), emptyList())

    @Test
    fun roomStateIsReducedFromSnapshotsInRevisionOrder() {
        val r2 = open(2)
        // The next revision is applied with no gap.
        assertEquals(ReduceOutcome.Applied(r2, gap = false), ValraLiaReducer.applyIncoming(open(1), r2))
        // Going from revision 2 to 5 skips 3 and 4, so the snapshot is applied and gap is set.
        assertEquals(ReduceOutcome.Applied(open(5), gap = true), ValraLiaReducer.applyIncoming(r2, open(5)))
        assertEquals(ReduceOutcome.Ignored(ValraLiaReducer.IgnoreReason.Stale), ValraLiaReducer.applyIncoming(r2, open(1)))
        assertEquals(ReduceOutcome.Ignored(ValraLiaReducer.IgnoreReason.Duplicate), ValraLiaReducer.applyIncoming(r2, open(2)))
        // The same revision with different content is not merged; it asks for a refetch.
        assertEquals(ReduceOutcome.Refetch(ValraLiaReducer.RefetchReason.SameRevisionDiverged),
            ValraLiaReducer.applyIncoming(r2, open(2, transport = ValraLiaTransport.Paused)))
        // A higher revision whose media epoch is lower than the current one also asks for a
        // refetch.
        assertEquals(ReduceOutcome.Refetch(ValraLiaReducer.RefetchReason.EpochRegression),
            ValraLiaReducer.applyIncoming(open(3, mediaEpoch = 2), open(4, mediaEpoch = 1)))
        val closed = ValraLiaState.ValraLiaTerminal("room-1", 3, ValraLiaTerminalStatus.Closed, t0, ValraLiaTerminalReason.HostClosed)
        assertEquals(ReduceOutcome.Applied(closed, gap = false), ValraLiaReducer.applyIncoming(r2, closed))
        // Once the room is terminal, every later snapshot is ignored, even one with a higher
        // revision.
        assertEquals(ReduceOutcome.Ignored(ValraLiaReducer.IgnoreReason.AfterTerminal), ValraLiaReducer.applyIncoming(closed, open(9)))

        // the room position runs from its anchor at the room rate, within the duration; a paused room stays put
        assertEquals(10_000L + 6_000L, SyncStateCalculator.computePositionMs(open(2), t0.plusSeconds(4)))
        // An hour at rate 1.5 would pass 5_400_000 ms, so the position is capped at the 600_000 ms
        // duration.
        assertEquals(600_000L, SyncStateCalculator.computePositionMs(open(2), t0.plusSeconds(3_600)))
        assertEquals(10_000L, SyncStateCalculator.computePositionMs(open(2, transport = ValraLiaTransport.Paused), t0.plusSeconds(4)))
    }

    @Test
    fun onlyTheHostHoldingTheLeaseSendsCommands() {
        val room = open(4)
        // The liveness spans t0 to t0 + 30 s, so the host's commands are allowed at 10 s and
        // rejected at 40 s.
        val liveness = ValraLiaLiveness(t0, t0.plusSeconds(30), 1)
        // Only the host holds a control epoch; the guest copy drops it and is not the host.
        val host = ValraLiaSessionState(room, liveness, ValraLiaSelf("m-host", true), RoomLinkState.Live(1), heldControlEpoch = 1)
        val guest = host.copy(self = ValraLiaSelf("m-guest", false), heldControlEpoch = null)
        // Each check first resolves the watch reason at the given second, then judges the command
        // against it.
        fun check(state: ValraLiaSessionState, atSeconds: Long, command: PlaybackCommand) =
            ValraLiaPolicy.checkCommand(state, ValraLiaPolicy.resolveWatchReason(state, t0.plusSeconds(atSeconds)), command)

        assertEquals(ValraLiaConfirmation.Allowed, check(host, 10, PlaybackCommand.Pause(20_000)))
        assertEquals(ValraLiaConfirmation.Rejected(ValraLiaCommandRejection.LeaseLapsed), check(host, 40, PlaybackCommand.Pause(20_000)))
        assertEquals(ValraLiaConfirmation.Rejected(ValraLiaCommandRejection.NotControlling), check(guest, 10, PlaybackCommand.Play))
        assertEquals(ValraLiaConfirmation.Rejected(ValraLiaCommandRejection.NotLive),
            check(host.copy(link = RoomLinkState.Reconnecting), 10, PlaybackCommand.Play))
        assertEquals(ValraLiaConfirmation.Rejected(ValraLiaCommandRejection.EndedNeedsSeek),
            check(host.copy(snapshot = open(4, transport = ValraLiaTransport.Ended)), 10, PlaybackCommand.Play))
        // a lapsed host lease opens a two-minute takeover window for the others, then closes it
        assertEquals(ValraLiaAuthority.Watching(ValraLiaWatchReason.LeaseLapsed, true), ValraLiaPolicy.resolveWatchReason(guest, t0.plusSeconds(40)))
        assertEquals(ValraLiaAuthority.Watching(ValraLiaWatchReason.TakeoverWindowClosed), ValraLiaPolicy.resolveWatchReason(guest, t0.plusSeconds(200)))
        // a command carries the revision and epochs it was judged on
        assertEquals(RoomAction.CommandAction("room-1", "c-1", 4, 1, 1, PlaybackCommand.Seek(5_000)),
            ValraLiaPolicy.buildCommand(host, "c-1", PlaybackCommand.Seek(5_000)))
    }

    @Test
    fun theHostRenewsItsLeaseWithoutPausingThePlayingRoom() = runTest {
        val room = open(4)
        val sent = mutableListOf<RoomAction>()
        // Each answer gives a lease of 60 s from the current virtual time, so every successful
        // subscribe call moves the lease end forward.
        fun answer() = RoomOutcome.SuccessOutcome(room, ValraLiaLiveness(t0.plusMillis(currentTime), t0.plusMillis(currentTime + 60_000), 1),
            ValraLiaSelf("m-host", true), null)
        val repository = object : SubscriptionRepository {
            // Emits one subscribed state and then suspends until cancelled, keeping the channel
            // open for the whole test.
            override fun observeChannel(roomId: String) = flow { emit(RoomSnapshotState.Subscribed(1)); awaitCancellation() }
            override fun observePresence(roomId: String) = emptyFlow<ChatStreamState>()
            // Records every action the session sends before answering it.
            override suspend fun subscribe(action: RoomAction): RoomOutcome = answer().also { sent += action }
        }
        // The session runs in backgroundScope, which runTest cancels at the end, and reads virtual
        // time as its monotonic clock.
        val session = ValraLiaSession(repository, backgroundScope, answer(), monotonicMs = { currentTime })
        session.start()
        advanceTimeBy(40_000)
        // Within 40 s of virtual time, short of the 60 s lease, the session has sent a lease
        // renewal.
        assertTrue(sent.contains(RoomAction.RenewLeaseAction("room-1", 1)))
        assertTrue(sent.none { it is RoomAction.CommandAction && it.command is PlaybackCommand.Pause })
        session.close()
    }

    @Test
    fun driftIsCorrectedByRateThenByHardSeek() {
        val timing = WatchSyncTiming()
        // The directive key the memory below has already applied, so these steps only measure
        // drift.
        val key = WatchPlaybackKey(1, ValraLiaTransport.Playing, 1f, 0, 0, 600_000)
        val settled = WatchSyncMemory(appliedDirective = key, appliedEpoch = 1, pendingOneShot = false, appliedRate = 1f, playing = true)
        // The room target in every input is 60_000 ms at rate 1 and playing, and localMs is the
        // player's position; drift is localMs minus the target.
        fun step(localMs: Long, host: Boolean = false, memory: WatchSyncMemory = settled, nowMs: Long = 100_000) = WatchSyncReducer.reconcile(
            memory,
            WatchSyncInput(nowMs, key, 1, ValraLiaTransport.Playing, 1f, 60_000, localMs, clockTrusted = true, ready = true,
                seekInProgress = false, buffering = false, host = host),
            timing,
        )

        // 50 ms of drift is within tolerance, so the player is Synced with no actions.
        step(60_050).let { assertEquals(WatchSyncStatus.Synced, it.status); assertEquals(emptyList<PlaybackIntent>(), it.actions) }
        // 500 ms behind gives a drift of -500 and a speed-up to 1.03.
        step(59_500).let { assertEquals(listOf(PlaybackIntent.SetRate(1.03f)), it.actions); assertEquals(-500L, it.driftMs) }
        // 500 ms ahead slows playback to 0.97.
        step(60_500).let { assertEquals(listOf(PlaybackIntent.SetRate(0.97f)), it.actions) }
        // 3_000 ms behind is beyond what rate correction handles for a guest, so the player seeks
        // to the target and is Correcting.
        val seek = step(57_000)
        assertEquals(listOf(PlaybackIntent.HardSeek(60_000)), seek.actions)
        assertEquals(WatchSyncStatus.Correcting, seek.status)
        // no second hard seek within the cooldown; the host tolerates up to five seconds by rate alone
        assertEquals(emptyList<PlaybackIntent>(), step(57_000, memory = seek.memory, nowMs = 101_000).actions)
        // As host, the same 3_000 ms drift is corrected by rate alone.
        assertEquals(listOf(PlaybackIntent.SetRate(1.03f)), step(57_000, host = true).actions)
        // the host's one-shot seek on a new directive adds no catch-up rate from the drift it just removed
        assertEquals(listOf(PlaybackIntent.HardSeek(60_000)), step(57_000, host = true, memory = settled.copy(pendingOneShot = true)).actions)
    }

    @Test
    fun inviteCodesAreNormalisedFromWhatPeopleType() {
        // After s is replaced, the input is " o123456789 "; it is trimmed and o becomes 0.
        assertEquals("0123456789", InviteCodeNormalizer.normalize(" o1234s6789 ".replace('s', '5')))
        // Letters are upper-cased, l and i become 1 and o becomes 0.
        assertEquals("AB1DE0GH1K", InviteCodeNormalizer.normalize("abldeoghik"))
        assertNull(InviteCodeNormalizer.normalize("ABCDEFGHJ"))
        // This input has ten characters, the length of the valid codes above, and is still
        // rejected, so length alone does not make a code valid.
        assertNull(InviteCodeNormalizer.normalize("ABCDEFGHJU"))
    }
}
