/*
 * Turns one playback observation and remembered sync state into player intents, next memory,
 * status and drift for a single tick, holding no state of its own. [reconcile] resets its
 * bookkeeping on epoch or directive changes and returns early for not-ready, buffering, seeking
 * and settling ticks. Only then does it pick a hard seek, a rate nudge or nothing. [applyPlay]
 * issues hard seeks and arms settling so that a later tick can learn a seek lead, while
 * [applyRate] and [resetRate] replace any SetRate already queued. Each returned memory must be
 * passed into the next call.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import numeric.LongBounds
import kotlin.math.abs

object WatchSyncReducer {
    fun reconcile(
        memory: WatchSyncMemory,
        input: WatchSyncInput,
        timing: WatchSyncTiming,
    ): WatchSyncStep {
        val intents = mutableListOf<PlaybackIntent>()
        var nextMemory = memory

        // Clearing lastHardSeekAtMs means the hard-seek cooldown cannot block the first seek on
        // new media.
        if (input.mediaEpoch != memory.appliedEpoch) {
            nextMemory = nextMemory.copy(
                appliedEpoch = input.mediaEpoch,
                pendingOneShot = true,
                lastHardSeekAtMs = null,
                awaitingSeekSettle = false,
                seekActivitySeen = false,
            )
        }
        // Unlike an epoch change, a directive change keeps lastHardSeekAtMs, so the cooldown still
        // applies.
        if (input.directiveKey != nextMemory.appliedDirective) {
            nextMemory = nextMemory.copy(
                appliedDirective = input.directiveKey,
                pendingOneShot = true,
                awaitingSeekSettle = false,
                seekActivitySeen = false,
            )
        }

        // A null playing state also yields Pause. The factor drops to 1 without touching
        // appliedRate, so the next ready tick re-sends the room rate if it differs.
        if (!input.ready) {
            if (nextMemory.playing != false) intents += PlaybackIntent.Pause
            return WatchSyncStep(
                memory = nextMemory.copy(factor = 1f, playing = false),
                actions = intents,
                status = WatchSyncStatus.Syncing,
                driftMs = null,
            )
        }

        val effectivePlaying = input.transport == ValraLiaTransport.Playing

        // Rate is applied before any state-based early return.
        val desiredRate = input.roomRate * nextMemory.factor
        if (nextMemory.appliedRate != desiredRate) {
            intents += PlaybackIntent.SetRate(desiredRate)
            nextMemory = nextMemory.copy(appliedRate = desiredRate)
        }

        val target = input.targetMs
        // Positive drift means the local player is ahead; drift is null when no target is known.
        val drift = target?.let { input.localMs - it }
        // Seek activity seen while buffering or seeking lets a pending settle finish without
        // waiting for seekSettleMinMs.
        if (input.buffering) {
            if (nextMemory.playing != effectivePlaying) {
                intents += if (effectivePlaying) PlaybackIntent.Play else PlaybackIntent.Pause
                nextMemory = nextMemory.copy(playing = effectivePlaying)
            }
            if (nextMemory.awaitingSeekSettle) {
                nextMemory = nextMemory.copy(seekActivitySeen = true)
            }
            return WatchSyncStep(nextMemory, intents, WatchSyncStatus.Buffering, drift)
        }
        if (input.seekInProgress) {
            if (nextMemory.awaitingSeekSettle) {
                nextMemory = nextMemory.copy(seekActivitySeen = true)
            }
            return WatchSyncStep(nextMemory, intents, WatchSyncStatus.Correcting, drift)
        }

        // Entered on ticks after a playing hard seek; it reports Correcting each time and learns
        // the lead once the seek counts as landed.
        if (nextMemory.awaitingSeekSettle) {
            val elapsed = nextMemory.lastHardSeekAtMs?.let { input.nowMs - it }
            // E.g. with lead 200 and gain 0.5, drift +100 gives 150 and drift -100 gives 250,
            // clamped to 0..maxSeekLeadMs; a null drift leaves the lead unchanged.
            if (nextMemory.seekActivitySeen || elapsed == null || elapsed >= timing.seekSettleMinMs) {
                nextMemory = nextMemory.copy(
                    seekLeadMs = LongBounds.clamp(
                        nextMemory.seekLeadMs - ((drift ?: 0L) * timing.seekLeadGain).toLong(),
                        0L,
                        timing.maxSeekLeadMs,
                    ),
                    awaitingSeekSettle = false,
                    seekActivitySeen = false,
                )
            }
            return WatchSyncStep(nextMemory, intents, WatchSyncStatus.Correcting, drift)
        }

        // Runs once per epoch or directive change and stays pending until a tick has a target. A
        // playing host seeks only past hardSeekMs; every other case seeks past ignoreMs.
        if (nextMemory.pendingOneShot && input.targetMs != null) {
            val oneShotThreshold = if (input.host && effectivePlaying) timing.hardSeekMs else timing.ignoreMs
            if (drift != null && abs(drift) > oneShotThreshold) {
                nextMemory = applyPlay(nextMemory, input, intents)
            }
            // appliedRate is left to the later branches, each of which ends in resetRate or
            // applyRate.
            nextMemory = nextMemory.copy(factor = 1f, pendingOneShot = false)
        }

        if (nextMemory.playing != effectivePlaying) {
            intents += if (effectivePlaying) PlaybackIntent.Play else PlaybackIntent.Pause
            nextMemory = nextMemory.copy(playing = effectivePlaying)
        }

        // Without a trusted clock or a target, no correction is tried and the rate returns to the
        // room rate.
        if (!input.clockTrusted || drift == null) {
            nextMemory = resetRate(nextMemory, input, intents)
            return WatchSyncStep(nextMemory, intents, WatchSyncStatus.Syncing, drift)
        }

        // A one-shot hard seek in this step makes the measured drift stale, so no rate correction.
        if (nextMemory.awaitingSeekSettle) {
            nextMemory = resetRate(nextMemory, input, intents)
            return WatchSyncStep(nextMemory, intents, WatchSyncStatus.Correcting, drift)
        }

        if (!effectivePlaying) {
            nextMemory = resetRate(nextMemory, input, intents)
            val status = if (abs(drift) <= timing.hardSeekMs) WatchSyncStatus.Synced else WatchSyncStatus.Correcting
            return WatchSyncStep(nextMemory, intents, status, drift)
        }

        val hardThreshold = if (input.host) timing.hostHardSeekMs else timing.hardSeekMs
        val absolute = abs(drift)
        val status = when {
            absolute > hardThreshold -> {
                val lastHardSeekMs = nextMemory.lastHardSeekAtMs
                // Inside the cooldown no seek is issued, but the rate is still reset and the tick
                // reports Correcting.
                if (lastHardSeekMs == null || input.nowMs - lastHardSeekMs >= timing.hardSeekCooldownMs) {
                    nextMemory = applyPlay(nextMemory, input, intents)
                }
                nextMemory = resetRate(nextMemory, input, intents)
                WatchSyncStatus.Correcting
            }
            // At factor 1, any drift within ignoreMs counts as synced, but during catch-up it must
            // fall to settleMs. E.g. with ignoreMs 40 and settleMs 15, a drift of 30 stays
            // Correcting mid catch-up.
            absolute <= timing.ignoreMs && (nextMemory.factor == 1f || absolute <= timing.settleMs) -> {
                nextMemory = resetRate(nextMemory, input, intents)
                WatchSyncStatus.Synced
            }
            else -> {
                val factor = if (drift < 0) timing.catchUpFaster else timing.catchUpSlower
                nextMemory = applyRate(nextMemory, input, factor, intents)
                WatchSyncStatus.Correcting
            }
        }

        return WatchSyncStep(nextMemory, intents, status, drift)
    }

    /**
     * Precondition: input.targetMs is non-null, which both reconcile call sites ensure.
     */
    fun applyPlay(
        memory: WatchSyncMemory,
        input: WatchSyncInput,
        intents: MutableList<PlaybackIntent>,
    ): WatchSyncMemory {
        val playing = input.transport == ValraLiaTransport.Playing
        // While playing, the seek lead is scaled by the room rate.
        val leadMediaMs = if (playing) (memory.seekLeadMs * input.roomRate).toLong() else 0L
        // E.g. seekLeadMs 120, roomRate 1.5 and targetMs 10_000 give HardSeek(10_180).
        val target = input.targetMs!! + leadMediaMs
        intents += PlaybackIntent.HardSeek(target)
        // Only a playing seek arms settling, so a paused seek never changes seekLeadMs.
        return memory.copy(
            lastHardSeekAtMs = input.nowMs,
            awaitingSeekSettle = playing,
            seekActivitySeen = false,
        )
    }

    /**
     * Stores the factor even when the rate is unchanged. Otherwise any queued SetRate is dropped,
     * so only the final rate is sent.
     */
    fun applyRate(
        memory: WatchSyncMemory,
        input: WatchSyncInput,
        factor: Float,
        intents: MutableList<PlaybackIntent>,
    ): WatchSyncMemory {
        val desired = input.roomRate * factor
        if (memory.appliedRate == desired) return memory.copy(factor = factor)
        intents.removeAll { it.isDriftEvent() }
        intents += PlaybackIntent.SetRate(desired)
        return memory.copy(factor = factor, appliedRate = desired)
    }

    fun resetRate(
        memory: WatchSyncMemory,
        input: WatchSyncInput,
        intents: MutableList<PlaybackIntent>,
    ): WatchSyncMemory = applyRate(memory, input, 1f, intents)

    private fun PlaybackIntent.isDriftEvent(): Boolean = this is PlaybackIntent.SetRate
}
