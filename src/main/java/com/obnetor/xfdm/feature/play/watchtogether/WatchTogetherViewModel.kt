/*
 * Runs a shared-watch room screen. It creates or joins a room through the repository, then builds
 * a ValraLiaSession and a ValraLiaChat and mirrors their state into one WatchTogetherUiState flow.
 * Room actions pass through runPending, which lets only one run at a time. Playback commands pass
 * through command to the live session. Each emission of session.state drives chat activity,
 * offline timing, member profiles and position and drift figures. Network recovery, foreground and
 * sign-out streams feed the live session or reset it. resetRoom tears everything down, and create
 * or join can run again only after that, because both return early while sync is set.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaPlaybackRate
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import com.obnetor.xfdm.domain.repository.SubscriptionRepository
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import com.obnetor.xfdm.domain.usecase.watchtogether.SyncState
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchLocalMedia
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChat
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChatSendOutcome
import com.obnetor.xfdm.domain.usecase.watchtogether.RoomLinkState
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaSession
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaFailureAction
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaPolicy
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaSessionState
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncStatsCollector
import com.obnetor.xfdm.domain.usecase.watchtogether.WatchSyncStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import network.ObserveNetworkRecoveryUseCase
import app.valralia.InviteCodeNormalizer
import app.valralia.PlaybackCommand
import app.valralia.RoomAction
import app.valralia.RoomOutcome
import app.valralia.ValraLiaState

/**
 * The internal constructor takes the clock and the three event streams directly, so they can be
 * supplied without the use cases.
 */
@HiltViewModel
class WatchTogetherViewModel internal constructor(
    private val repository: SubscriptionRepository,
    private val monotonicMs: () -> Long,
    currentUser: Flow<*>,
    networkRecoveries: Flow<*>,
    appForeground: Flow<Boolean>,
) : ViewModel() {
    /**
     * Builds a millisecond monotonic clock from System.nanoTime by integer division, for example
     * 2_500_000_000 ns gives 2_500 ms, and takes the three streams from the use cases and
     * observeForeground.
     */
    @Inject
    constructor(
        repository: SubscriptionRepository,
        observeCurrentUser: ObserveSessionUseCase,
        observeNetworkRecovery: ObserveNetworkRecoveryUseCase,
    ) : this(
        repository = repository,
        monotonicMs = { System.nanoTime() / 1_000_000 },
        currentUser = observeCurrentUser.observeSession(),
        networkRecoveries = observeNetworkRecovery(),
        appForeground = observeForeground(),
    )

    /**
     * Local playback clock. refreshSession feeds it with target positions, media reports prepare
     * or clear it, and resetRoom clears it.
     */
    private val syncTracker = ValraLiaPlaybackClock()
    /**
     * Single source of screen state. Every change goes through update, which copies the whole
     * state, so the collectors launched in viewModelScope don't overwrite each other's fields.
     */
    private val mutableUiState = MutableStateFlow(WatchTogetherUiState())
    val uiState: StateFlow<WatchTogetherUiState> = mutableUiState.asStateFlow()

    /**
     * Latest foreground value, starting as true. enter reads it, so a session created while the
     * app is in the background is told onBackground straight away.
     */
    private var autoResume = true

    /**
     * The live session. Non-null means a room is entered, and most public actions do nothing while
     * it is null.
     */
    private var sync: ValraLiaSession? = null
    /**
     * Parent of the chat and session-state collectors. resetRoom cancels it, so a closed session's
     * emissions stop reaching the UI.
     */
    private var sync2Job: Job? = null
    private var chat: ValraLiaChat? = null
    /**
     * While true, incoming chat echoes are dropped before they touch the UI.
     */
    private var suspended = false
    /**
     * Dismiss timer for the currently shown echo. At most one exists, because scheduling a new one
     * cancels the old one.
     */
    private var echoJob: Job? = null
    private var closeRequested = false

    /**
     * Last value passed to offerProposedSeek. rejectProposedSync sets it back to null, so the same
     * position counts as new again.
     */
    private var proposedSeek: Long? = null
    /**
     * Monotonic time at which the link went offline, or null while online. refreshSession turns it
     * into elapsed offline time.
     */
    private var startedAtMs: Long? = null
    /**
     * Anchor time already handled by applyDriftCorrection, so an anchor that repeats is skipped.
     */
    private var lastSyncedAt: Instant? = null
    var serverPositionMs = 0L

    /**
     * Collects sync samples and seek and settle figures. enter and resetRoom fully reset it. Stats
     * leave through the session's syncSummary callback or through takeStatsNow in leave.
     */
    private val statsCollector = WatchSyncStatsCollector()

    /**
     * Three collectors run for the ViewModel's whole life. The first two ignore events while no
     * session exists.
     */
    init {
        viewModelScope.launch {
            // After each recovery the session is told about it, and positions are refreshed at
            // once instead of waiting for the next state emission.
            networkRecoveries.collect {
                val current = sync ?: return@collect
                current.onNetworkRecovered()
                refreshSession(current)
            }
        }
        viewModelScope.launch {
            // autoResume is updated even without a session, so a later enter still sees the
            // current foreground state.
            appForeground.collect { inForeground ->
                autoResume = inForeground
                val current = sync ?: return@collect
                if (inForeground) current.onForeground() else current.onBackground()
            }
        }
        viewModelScope.launch {
            // Only a null user resets the room. Non-null values are ignored.
            currentUser.collect { user ->
                if (user == null) resetRoom()
            }
        }
    }


    /**
     * A failed claim is shown as a Failed notice through setEnterError.
     */
    fun claimHost() {
        val current = sync ?: return
        runPending(WatchTogetherPendingAction.ClaimHost) {
            val result = current.claimHost()
            if (result is RoomOutcome.FailureOutcome) setEnterError(result)
        }
    }

    /**
     * The flag is cleared again if the close action fails, so it stays set only while the close is
     * pending or after it succeeded.
     */
    fun closeRoom(roomExpired: Boolean = false) {
        val current = sync ?: return
        closeRequested = roomExpired
        runPending(WatchTogetherPendingAction.Close) {
            val result = current.submit(RoomAction.CloseAction(current.roomId))
            if (result is RoomOutcome.FailureOutcome) {
                closeRequested = false
                setEnterError(result)
            }
        }
    }

    /**
     * Dropped silently when no session exists. Each command is sent in its own coroutine, and the
     * caller gets no result.
     */
    private fun command(command: PlaybackCommand) {
        val current = sync ?: return
        viewModelScope.launch { current.sendCommand(command) }
    }

    /** Remembers [positionMs] and tells whether it differs from the last remembered value. */
    fun offerProposedSeek(positionMs: Long): Boolean {
        // Offering 5_000 twice returns true and then false. Offering 6_000 next returns true
        // again.
        if (proposedSeek != positionMs) {
            proposedSeek = positionMs
            return true
        }
        return false
    }

    /**
     * Ignored while a room exists. runPending also drops the call if another room action is
     * pending.
     */
    fun create(defaultTrackId: Long) {
        if (sync != null) return
        runPending(WatchTogetherPendingAction.Create) {
            val create = RoomAction.CreateAction(defaultTrackId)
            // The create call goes through the repository, because no session exists yet to submit
            // it.
            val result = repository.subscribe(create)
            // When the answer leaves it unknown whether the room was made, the salvaged room id is recovered instead.
            if (result is RoomOutcome.FailureOutcome &&
                ValraLiaPolicy.mapFailure(create, result.error) == ValraLiaFailureAction.ResultUnknown
            ) {
                recoverCreate(result.salvagedRoomId)
            } else {
                enter(result)
            }
        }
    }

    /**
     * Null unless the current room snapshot is the open state.
     */
    private fun currentSnapshot(): ValraLiaState.ValraLiaOpen? =
        mutableUiState.value.room?.snapshot as? ValraLiaState.ValraLiaOpen

    /**
     * Null while no session exists.
     */
    fun currentPositionMs(): Long? = sync?.currentPositionMs()

    /**
     * Stops timers and stats, then closes the chat and session before cancelling their collector
     * job. Only room fields are cleared. notice, pending and player sync fields survive a reset.
     */
    private fun resetRoom() {
        echoJob?.cancel()
        closeRequested = false
        startedAtMs = null
        statsCollector.fullReset()
        lastSyncedAt = null
        serverPositionMs = 0L

        chat?.close()
        chat = null
        sync?.close()
        sync = null
        sync2Job?.cancel()
        sync2Job = null
        syncTracker.clear()
        mutableUiState.update {
            it.copy(
                room = null,
                inviteCode = null,
                control = null,
                targetPositionMs = null,
                localPositionMs = null,
                localDriftMs = null,
                serverPositionMs = null,
                playbackSnapshot = null,
                memberCount = 0,
                localUser = null,
                knownMemberProfiles = emptyMap(),
            )
        }
    }

    fun clearStatus() {
        mutableUiState.update { it.copy(notice = null) }
    }

    /**
     * Does nothing unless the state reports the room as closed.
     */
    fun resetIfExpired() {
        if (!mutableUiState.value.isRoomClosed()) return
        resetRoom()
    }

    fun sendSyncCommand() {
        currentSnapshot()?.durationMs?.let {
            command(PlaybackCommand.Ended(it))
        }
    }

    /**
     * A success without a snapshot is treated like an InvalidResponse failure, so no session is
     * built from it.
     */
    private fun enter(result: RoomOutcome) {
        val success =
            when (result) {
                is RoomOutcome.FailureOutcome -> return setEnterError(result)

                is RoomOutcome.SuccessOutcome -> result
            }
        if (success.snapshot == null) {
            setEnterError(RoomOutcome.FailureOutcome(WatchTogetherError.InvalidResponse))
            return
        }
        // The chat is given session::submit, so its room actions go through the same session as
        // everything else.
        val session =
            ValraLiaSession(
                repository = repository,
                scope = viewModelScope,
                initial = success,
                syncSummary = { statsCollector.takeStatsIfDue(it) },
            )
        sync = session
        val chat =
            ValraLiaChat(
                repository = repository,
                scope = viewModelScope,
                roomId = session.roomId,
                submit = session::submit,
                monotonicMs = monotonicMs,
            )
        this.chat = chat
        // Stats start fresh, and the entry time counts as the start of a seek.
        statsCollector.fullReset()
        statsCollector.markSeekStart(monotonicMs())
        serverPositionMs = 0L
        // Seeded with the initial anchor, so applyDriftCorrection skips that same anchor the first
        // time.
        lastSyncedAt = (success.snapshot as? ValraLiaState.ValraLiaOpen)?.anchorServerAt
        // Kept between emissions so the collector can spot the step from online to offline.
        var previousPhase = session.state.value.link
        mutableUiState.update {
            it.copy(
                room = session.state.value,
                inviteCode = success.inviteCode,
                control = session.authority(),
                targetPositionMs = session.currentPositionMs(),
            )
        }
        // The collectors are children of one job, so cancelling sync2Job stops all three together.
        sync2Job =
            viewModelScope.launch {
                launch {
                    chat.echoes.collect { message ->
                        if (suspended) return@collect
                        // Each echo becomes the shown localUser and raises memberCount by one.
                        // setSuspended sets both back.
                        val echo = WatchMemberProfile(message.messageId, message.memberId, message.text)
                        mutableUiState.update {
                            it.copy(localUser = echo, memberCount = it.memberCount + 1)
                        }
                        scheduleChatEchoDismiss(echo)
                    }
                }
                launch {
                    // Chat state is mirrored unchanged into playbackSnapshot.
                    chat.getState.collect { chatState -> mutableUiState.update { it.copy(playbackSnapshot = chatState) } }
                }
                session.state.collect { nextState ->
                    mutableUiState.update { it.copy(room = nextState) }
                    // The room chat follows the room link: live while the room is, paused in the background.
                    chat.setCurrentUserId(nextState.self?.memberId)
                    when (nextState.link) {
                        RoomLinkState.Backgrounded -> chat.setActive(false)
                        RoomLinkState.Ended, RoomLinkState.Left, is RoomLinkState.Detached -> chat.close()
                        else -> chat.setActive(true)
                    }
                    handleMemberUpdate(nextState)
                    // startedAtMs is stamped only on the step into offline. For example,
                    // Reconnecting followed by Detached keeps the first stamp, and any online
                    // state clears it.
                    val offline = isPhaseOffline(nextState.link)
                    if (offline && !isPhaseOffline(previousPhase)) {
                        startedAtMs = monotonicMs()
                    } else if (!offline) {
                        startedAtMs = null
                    }
                    previousPhase = nextState.link
                    // Control is refreshed first, then lease and positions, on every state
                    // emission.
                    refreshConnection(session)
                    refreshSession(session)
                }
            }
        // The session starts only after its collectors and the first UI state are in place.
        session.start()
        if (!autoResume) session.onBackground()
    }

    /**
     * Offline covers Reconnecting, Ended, Left and any Detached state.
     */
    private fun isPhaseOffline(phase: RoomLinkState): Boolean =
        phase == RoomLinkState.Reconnecting || isPhaseClosed(phase) || phase is RoomLinkState.Detached

    private fun isPhaseClosed(phase: RoomLinkState): Boolean =
        phase == RoomLinkState.Ended || phase == RoomLinkState.Left

    /**
     * Also refused while another action is pending. A code that the normalizer rejects shows
     * InviteFormat without any request.
     */
    fun join(rawInviteCode: String) {
        if (sync != null || mutableUiState.value.pending != null) return
        val code = InviteCodeNormalizer.normalize(rawInviteCode)
        if (code == null) {
            mutableUiState.update { it.copy(notice = ValraLiaEffect.InviteFormat) }
            return
        }
        runPending(WatchTogetherPendingAction.Join) {
            val result = repository.subscribe(RoomAction.JoinAction(code))
            enter(result)
        }
    }

    /**
     * The chat is closed and final stats are taken before the leave request. The room is reset
     * whatever the result, and a failure only adds the LeaveUnconfirmed notice.
     */
    fun leave() {
        val current = sync ?: return
        runPending(WatchTogetherPendingAction.Leave) {
            chat?.close()
            val finalStats = statsCollector.takeStatsNow(monotonicMs())
            val result = current.leave(RoomAction.LeaveAction(current.roomId, finalStats))
            resetRoom()
            if (result is RoomOutcome.FailureOutcome) {
                mutableUiState.update { it.copy(notice = ValraLiaEffect.LeaveUnconfirmed) }
            }
        }
    }

    private fun showNotice(notice: ValraLiaEffect) {
        mutableUiState.update { it.copy(notice = notice) }
    }

    /**
     * Acts only for local control, an open snapshot and a transport that hasn't ended. A different
     * non-null episode sends SetMedia and stops there.
     */
    fun requestSeekSync(episodeId: Long?) {
        if (!mutableUiState.value.isLocalControl()) return
        val snapshot = currentSnapshot() ?: return
        if (snapshot.transport == ValraLiaTransport.Ended) return
        if (episodeId != null && episodeId != snapshot.episodeId) {
            command(PlaybackCommand.SetMedia(episodeId))
            return
        }
        snapshot.durationMs?.let {
            command(PlaybackCommand.Ended(it))
        }
    }

    fun rejectProposedSync() {
        proposedSeek = null
    }

    fun resetClockSync() = statsCollector.recordSeek()

    /**
     * Integer division truncates toward zero, so an offset of 137 shows as 100 and an offset of
     * -137 shows as -100.
     */
    fun updateSyncStatus(status: WatchSyncStatus, offsetMs: Long?) {
        val current = mutableUiState.value
        // Drift is shown in 50 ms steps.
        val drift = offsetMs?.let { it / 50 * 50 }
        // Drift is trusted only once preparation is Ready, another member has control and the
        // player reports Synced or Correcting.
        val correct = current.room?.preparation is SyncState.Ready &&
            !current.isLocalControl() &&
            status in
            setOf(
                WatchSyncStatus.Synced,
                WatchSyncStatus.Correcting,
            )
        statsCollector.recordSample(
            nowMs = monotonicMs(),
            settled = status == WatchSyncStatus.Synced,
            driftMs = offsetMs,
            driftTrusted = correct,
        )
        if (correct) applyDriftCorrection()
        // The same state object is returned when status and rounded drift are unchanged, so no
        // copy is made.
        mutableUiState.update {
            if (it.playerSync == status && it
                .playerDriftMs == drift
            ) {
                it
            } else {
                it.copy(playerSync = status, playerDriftMs = drift)
            }
        }
    }

    fun sendTimeCorrection() {
        val position = sync?.currentPositionMs() ?: return
        command(PlaybackCommand.Pause(position))
    }

    fun play() = command(PlaybackCommand.Play)

    /**
     * Each anchor is handled once. Elapsed time from anchor to server time is recorded only within
     * 0 to 600_000 ms, so 1_500 ms is recorded and -20 ms is dropped.
     */
    private fun applyDriftCorrection() {
        val current = sync ?: return
        val snapshot = currentSnapshot() ?: return
        val anchorAt = snapshot.anchorServerAt
        if (anchorAt == lastSyncedAt) return
        lastSyncedAt = anchorAt
        if (mutableUiState.value.isRoomError()) {
            current.serverNow()?.let { serverNow ->
                val elapsed = Duration.between(anchorAt, serverNow).toMillis()
                if (elapsed in 0 .. 600_000) {
                    statsCollector.recordSettle(elapsed)
                }
            }
        }
    }

    /**
     * A null request id shows CreateUnknown without a request. Only a success with a snapshot
     * enters the room, and that success is followed by the CreateRecoveredWithoutInvite notice.
     */
    private suspend fun recoverCreate(requestId: String?) {
        val result =
            if (requestId != null) {
                repository.subscribe(RoomAction.ContextAction(requestId))
            } else {
                null
            }
        if (result is RoomOutcome.SuccessOutcome && result.snapshot != null) {
            enter(result)
            showNotice(ValraLiaEffect.CreateRecoveredWithoutInvite)
        } else {
            showNotice(ValraLiaEffect.CreateUnknown)
        }
    }

    private fun refreshConnection(session: ValraLiaSession) {
        mutableUiState.update { it.copy(control = session.authority()) }
    }

    /**
     * The lease is written only when its value changed. The tracker is synced to the target at the
     * same instant that is then read back. For example, local 10_250 and target 10_000 give a
     * drift of 250, and a missing side gives null.
     */
    private fun refreshSession(session: ValraLiaSession) {
        val leaseMs = session.leaseGraceRemainingMs()
        if (mutableUiState.value.lastSyncMs != leaseMs) {
            mutableUiState.update { it.copy(control = session.authority(), lastSyncMs = leaseMs) }
        }
        val nextState = session.state.value
        val targetPosition = session.currentPositionMs()
        val now = monotonicMs()
        syncTracker.sync(nextState.snapshot, nextState.preparation, targetPosition, now)
        val localPosition = syncTracker.currentPositionMs(now)
        val liveStart = startedAtMs
        // Time spent offline so far, or null while online. It is stored in the UI's
        // serverPositionMs.
        val liveElapsed = liveStart?.let { now - it }
        mutableUiState.update {
            it.copy(
                targetPositionMs = targetPosition,
                localPositionMs = localPosition,
                localDriftMs = if (localPosition == null || targetPosition == null) {
                    null
                } else {
                    localPosition - targetPosition
                },
                serverPositionMs = liveElapsed,
            )
        }
    }

    /**
     * A member's own profile wins. Only the local member falls back to the roster. Entries equal
     * to the known ones are skipped, and map addition overwrites changed keys.
     */
    private fun handleMemberUpdate(nextState: ValraLiaSessionState) {
        val open = nextState.snapshot as? ValraLiaState.ValraLiaOpen ?: return
        val knownProfiles = mutableUiState.value.knownMemberProfiles
        val updates =
            open.members.mapNotNull { member ->
                val incoming =
                    member.profile?.let { ValraLiaMemberProfile(it.displayName, it.avatarUrl) }
                        ?: mutableUiState.value.roster?.takeIf { member.memberId == nextState.self?.memberId }
                incoming?.takeUnless { knownProfiles[member.memberId] == it }
                    ?.let { member.memberId to it }
            }
        if (updates.isNotEmpty()) {
            mutableUiState.update {
                it.copy(
                    knownMemberProfiles =
                        it
                            .knownMemberProfiles + updates,
                )
            }
        }
    }

    /**
     * Always reported to the session. The tracker is touched only for the current snapshot's
     * epoch. It is prepared when the media loaded without failure or mismatch and has a known
     * duration, and cleared otherwise.
     */
    fun updateLocalMedia(media: WatchLocalMedia) {
        val current = sync ?: return
        current.reportLocalMedia(media)
        val snapshot = currentSnapshot()
        if (snapshot != null && media.mediaEpoch == snapshot.mediaEpoch) {
            if (!media.failed && !media.mismatch && media.durationMs != null) {
                syncTracker.prepare(media.mediaEpoch, monotonicMs())
            } else {
                syncTracker.clear()
            }
            refreshSession(current)
        }
    }

    /**
     * Builds the report from the current snapshot's own epoch and identity, so the tracker is
     * always updated for the room's media.
     */
    fun updatePlayback(durationSeconds: Long?, failed: Boolean) {
        val current = sync ?: return
        val snapshot = currentSnapshot() ?: return
        current.reportLocalMedia(
            WatchLocalMedia(
                snapshot.mediaEpoch,
                snapshot.contentIdentity,
                snapshot.timelineRevision,
                durationSeconds,
                failed,
            ),
        )
        if (failed) syncTracker.clear() else syncTracker.prepare(
            snapshot.mediaEpoch,
            monotonicMs(),
        )
        refreshSession(current)
    }

    /**
     * Only the member with local control can change media.
     */
    fun requestMedia(episodeId: Long) {
        if (!mutableUiState.value.isLocalControl()) return
        command(PlaybackCommand.SetMedia(episodeId))
    }

    /**
     * On success the new invite code replaces the shown one. On failure a Failed notice is shown.
     */
    fun resetInvite() {
        val current = sync ?: return
        runPending(WatchTogetherPendingAction.ResetInvite) {
            val result = current.submit(RoomAction.ResetInviteAction(current.roomId))
            if (result is RoomOutcome.FailureOutcome) setEnterError(result)
            if (result is RoomOutcome.SuccessOutcome) mutableUiState.update { it.copy(inviteCode = result.inviteCode) }
        }
    }

    /**
     * Returns false when no chat exists.
     */
    fun retryChatMessage(messageId: String) = chat?.retry(messageId) ?: false

    /**
     * Only one action at a time. A second call while one is pending is dropped without notice. The
     * notice is cleared at start, and pending is cleared in finally even when the block throws or
     * is cancelled.
     */
    private fun runPending(
        action: WatchTogetherPendingAction,
        block: suspend () -> Unit,
    ) {
        if (mutableUiState.value.pending != null) return
        mutableUiState.update { it.copy(pending = action, notice = null) }
        viewModelScope.launch {
            try {
                block()
            } finally {
                mutableUiState.update { it.copy(pending = null) }
            }
        }
    }

    /**
     * After 4 s the echo is cleared only if it is still the one shown, so a newer echo isn't
     * removed by an older timer.
     */
    private fun scheduleChatEchoDismiss(echo: WatchMemberProfile) {
        echoJob?.cancel()
        echoJob =
            viewModelScope.launch {
                delay(4_000L)
                mutableUiState.update {
                    if (it.localUser?.id == echo.id) it.copy(localUser = null) else it
                }
            }
    }

    /**
     * Closes the chat and session. Coroutines in viewModelScope are cancelled by the ViewModel
     * itself.
     */
    override fun onCleared() {
        chat?.close()
        sync?.close()
    }

    /**
     * Clamped at zero only. For example, position 3_000 with delta -10_000 sends Seek(0).
     */
    fun seekRelative(deltaMs: Long) {
        val current = sync ?: return
        val position = current.currentPositionMs() ?: return
        command(PlaybackCommand.Seek((position + deltaMs).coerceAtLeast(0L)))
    }

    /**
     * Returns Unavailable when no chat exists.
     */
    fun sendChatMessage(text: String): ValraLiaChatSendOutcome = chat?.send(text)
        ?: ValraLiaChatSendOutcome.Unavailable

    fun dispatchCommand(command: PlaybackCommand) {
        this.command(command)
    }

    /**
     * Turning suspension on cancels the dismiss timer and clears the echo and count. Turning it
     * off only lets new echoes through again.
     */
    fun setSuspended(nextSuspended: Boolean) {
        suspended = nextSuspended
        if (nextSuspended) {
            echoJob?.cancel()
            mutableUiState.update { it.copy(memberCount = 0, localUser = null) }
        }
    }

    fun seekTo(positionMs: Long) = command(
        PlaybackCommand.Seek(positionMs),
    )

    fun setPlaybackSpeed(rate: ValraLiaPlaybackRate) = command(
        PlaybackCommand.SetRate(rate),
    )

    /**
     * Every failure becomes a Failed notice carrying its error and retry delay.
     */
    private fun setEnterError(result: RoomOutcome.FailureOutcome) {
        mutableUiState.update {
            it.copy(notice = ValraLiaEffect.Failed(result.error, result.retryAfterSeconds))
        }
    }

    /** The page's stream of the room's episode failed: the room's media failed to load here. */
    fun markStalled() = updatePlayback(null, true)

    /** The player reached the end of the room's media locally. */
    fun onLocalPlaybackEnded(positionMs: Long) = command(PlaybackCommand.Ended(positionMs))

    /** Seek lead the sync effect learned; kept here so it outlives the effect's restarts. */
    private var seekLeadMs = 0L

    /**
     * Returns 0 until onSeekLeadLearned is first called.
     */
    fun currentSeekLeadMs(): Long = seekLeadMs

    /**
     * Each learned value replaces the previous one.
     */
    fun onSeekLeadLearned(leadMs: Long) {
        seekLeadMs = leadMs
    }

    /** The page's player loaded the room's episode with [durationMs]. */
    fun updatePlaybackAt(durationMs: Long) = updatePlayback(durationMs, false)
}
