/*
 * Runs one watch-together room session, starting from the snapshot of a successful create or join
 * and publishing one immutable state value through a StateFlow. That state is kept current from
 * channel events, context fetches and the results of requests sent through the repository, and all
 * of these are merged in applyLocked. applyLocked then reschedules lease renewal, lease-expiry
 * checks, media-epoch tracking and preparation. start() must run before the channel, renewal,
 * heartbeat and context loops do anything. A single Mutex guards the mutable fields, while network
 * calls run without it, so code re-checks stop and suspend state after taking the lock again.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import app.valralia.PlaybackCommand
import app.valralia.RoomAction
import app.valralia.RoomSnapshotState
import app.valralia.RoomOutcome
import app.valralia.ValraLiaLiveness
import app.valralia.ValraLiaSelf
import app.valralia.ValraLiaState
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import app.valralia.WatchSyncSummary
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import com.obnetor.xfdm.domain.repository.SubscriptionRepository
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 观影房单次会话。持有房间会话状态;快照刷新、命令状态机、租约续租、过期检测与前后台
 * 全部由内部协程完成。UI 只观察 [state] 并调方法。
 *
 * 锁纪律:[mutex] 串行化所有状态转移;repository 的网络请求期间不持锁。
 * 方法名的 `*Locked` 后缀 = "调用方已持 [mutex]"。
 */
internal class ValraLiaSession(
    private val repository: SubscriptionRepository,
    private val scope: CoroutineScope,
    initial: RoomOutcome.SuccessOutcome,
    private val timing: ValraLiaSessionTiming = ValraLiaSessionTiming(),
    private val random: Random = Random.Default,
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000 },
    private val commandIds: () -> String = { UUID.randomUUID().toString() },
    /**
     * 吸附上下文摘要。每轮上下文请求以**发送刻的本地单调时间**取摘要,随请求上报;
     * 返回 null 表示不上报摘要。
     */
    private val syncSummary: (Long) -> WatchSyncSummary? = { null },
) {
    /** 本次创建/加入派发的结果必须自带快照。 */
    private val baseSnapshot: ValraLiaState = initial.snapshot
        ?: throw IllegalArgumentException("join / create 成功必带快照")

    // The initial state keeps liveness and self only for an open snapshot. A terminal snapshot
    // starts as Ended and anything else starts as Syncing. Live is reached only later, once
    // fetchLoop completes a round on a connected channel.
    private val stateFlow: MutableStateFlow<ValraLiaSessionState> = MutableStateFlow(
        ValraLiaSessionState(
            snapshot = baseSnapshot,
            liveness = (baseSnapshot as? ValraLiaState.ValraLiaOpen)?.let { initial.liveness },
            self = (baseSnapshot as? ValraLiaState.ValraLiaOpen)?.let { initial.self },
            link = when (baseSnapshot) {
                // Terminal(已关闭/到期):房间已结束,终态视图,不进入 Syncing
                is ValraLiaState.ValraLiaTerminal -> RoomLinkState.Ended
                else -> RoomLinkState.Syncing
            },
            // 仅当房间开放且本机可控时,记下持有控制权时的 liveness 版本
            heldControlEpoch = initial.liveness?.let { liveness ->
                liveness.controlEpoch.takeIf {
                    // heldControlEpoch is set only when liveness exists, the room is open and self
                    // can control. For example, canControl false or a terminal snapshot leaves it
                    // null, so no renewal loop starts.
                    baseSnapshot is ValraLiaState.ValraLiaOpen && initial.self?.canControl == true
                }
            },
        ),
    )
    // Read-only view for observers. Every change is written as a whole new value into stateFlow.
    val state: StateFlow<ValraLiaSessionState> = stateFlow.asStateFlow()

    /** 保护 [stateFlow] 与下列可变字段的转移,见类注释。 */
    private val mutex: Mutex = Mutex()

    // --- 以下字段:锁内读写(stopped 除外)。

    /** start() 是否已执行。 */
    private var active: Boolean = false
    /** channel 连接令牌:连上/断开/转后台时递增,用于识别过期的上下文轮次。 */
    private var startToken: Long = 0L
    /** 当前 channel 连接标识;未连接时为 null。 */
    private var connectionId: Long? = null
    /** 已请求的上下文轮次。 */
    private var syncRound: Long = 0L
    /** 已完成的上下文轮次。 */
    private var fetchedRound: Long = 0L
    /** 上下文拉取循环是否在跑(单飞)。 */
    private var syncInProgress: Boolean = false
    /** 快照需重拉时的退避计数。 */
    private var refetchAttempt: Int = 0
    // Handles of launched coroutines. stopLoopsLocked, suspendLocked and close cancel them, and
    // leave joins channelJob.
    private var channelJob: Job? = null
    private var heartbeatJob: Job? = null
    private var refetchJob: Job? = null
    private var renewJob: Job? = null
    private var leaseCheckJob: Job? = null
    /** 已为之安排到期核视的租约到期时刻。 */
    private var scheduledLeaseExpiry: Instant? = null
    /** 媒体纪元变化后延时重算预载状态的任务。 */
    private var mediaEpochTickJob: Job? = null

    /** 上次采纳 liveness 的单调时刻;时钟未同步时以此推算服务端时间。 */
    private var lastSnapshotMonotonicMs: Long = monotonicMs()

    /** 服务端时钟偏移估计器。 */
    private val clock: ClockOffsetEstimator = ClockOffsetEstimator(timing.clock)

    /** 命令是否在途(同一时刻只允许一条)。 */
    private var commandInFlight: Boolean = false
    /** 本地已上报、与当前媒体纪元一致的媒体实例。 */
    private var localMedia: WatchLocalMedia? = null
    /** 当前观察到的媒体纪元。 */
    private var mediaEpoch: Long? = null
    /** 首次观察到当前媒体纪元的单调时刻。 */
    private var mediaEpochFirstSeenMonotonicMs: Long = monotonicMs()
    /** 预载命令是否在途。 */
    private var preparationInFlight: Boolean = false
    /** 当前媒体纪元内已发出的预载命令数。 */
    private var preparationAttempts: Int = 0
    // Starts true. onBackground and onForeground flip it under the lock, so a repeated call in the
    // same direction does nothing.
    private var foreground: Boolean = true
    /** 转入后台后延时挂起会话的任务。 */
    private var backgroundJob: Job? = null
    /** 后台挂起中:channel 与各循环已停,回前台时重建。 */
    private var suspended: Boolean = false
    /** 已关停标记(一次性)。 */
    @Volatile private var stopped: Boolean = false

    // Reads stopped and then the published link. A session that is only Backgrounded or
    // Reconnecting is not stopped, so it can still resume.
    private val isStopped: Boolean get() {
        if (stopped) return true
        val link = stateFlow.value.link
        return link == RoomLinkState.Ended || link is RoomLinkState.Detached || link == RoomLinkState.Left
    }

    // Taken from the base snapshot, so it stays fixed for the life of the session.
    val roomId: String get() = baseSnapshot.roomId

    /** 带抖动的指数退避:取封顶值的一半再加 [0, 一半] 的随机量。 */
    private fun backoffMs(attempt: Int): Long {
        // The shift is capped at 16 and the capped delay is halved. The result is that half plus a
        // random value in [0, half]. For example, with a base of 500 and a max of 8000, attempt 3
        // gives 4000, half is 2000, and the wait lies in [2000, 4000].
        val half = (timing.retryBaseMs shl attempt.coerceIn(0, 16)).coerceAtMost(timing.retryMaxMs) / 2
        return half + random.nextLong(1L + half)
    }

    // Returns null without sending anything unless the room is open, the session is not stopped,
    // and authority is Watching with canClaim. The action carries the snapshot's current
    // controlEpoch.
    suspend fun claimHost(): RoomOutcome? {
        val action = mutex.withLock {
            val authority = authority()
            val open = stateFlow.value.snapshot as? ValraLiaState.ValraLiaOpen
            if (isStopped || open == null || authority !is ValraLiaAuthority.Watching || !authority.canClaim) {
                return null
            }
            RoomAction.ClaimHostAction(roomId, open.controlEpoch)
        }
        // Sent outside the lock. submit applies whatever snapshot or liveness comes back.
        return submit(action)
    }

    /**
     * 拉取一轮房间上下文,失败按服务端提示或退避重试。
     * 致命错误把会话转为 Detached;关停或后台挂起时返回 null。
     */
    private suspend fun contextWithRetry(): SyncOutcome? {
        var attempt = 0
        while (true) {
            // The send time is taken before the request. It is given to syncSummary and later
            // paired with receivedMs to build the clock sample.
            val sentMs = monotonicMs()
            val outcome = repository.subscribe(RoomAction.ContextAction(roomId, syncSummary(sentMs)))
            val receivedMs = monotonicMs()
            // A response that arrives after close is dropped, and fetchLoop sees the null and
            // exits.
            if (stopped) return null
            when (outcome) {
                is RoomOutcome.SuccessOutcome -> {
                    // A clock sample is possible only when liveness carries a serverNow.
                    val sample = outcome.liveness?.let { ClockSample(sentMs, receivedMs, it.serverNow) }
                    return SyncOutcome(outcome, sample)
                }
                is RoomOutcome.FailureOutcome -> {
                    // A failed round is still recorded with the clock estimator, so its sampling
                    // state can change even without a sample.
                    mutex.withLock {
                        clock.recordRound(monotonicMs())
                        publishClockLocked()
                    }
                    // A fatal error drops liveness and self and moves the link to Detached, which
                    // makes isStopped true. After that, no retry is made.
                    if (outcome.error in FATAL_ERRORS) {
                        mutex.withLock {
                            if (!isStopped) {
                                stateFlow.value = stateFlow.value.copy(
                                    liveness = null,
                                    self = null,
                                    link = RoomLinkState.Detached(outcome.error),
                                )
                                stopLoopsLocked()
                            }
                        }
                        return null
                    }
                    // The server hint wins over backoff. For example, retryAfterSeconds 3 waits
                    // 3000 ms, and with no hint attempt 0, 1, 2 use growing backoff.
                    val hintMs = outcome.retryAfterSeconds?.let { it * 1000L }
                    delay(hintMs ?: backoffMs(attempt))
                    attempt++
                    if (isStopped) return null
                    // When the session is suspended, the loop ends so fetchLoop can stop.
                    // onForeground rebuilds the channel, which requests context again.
                    if (mutex.withLock { suspended }) return null
                }
            }
        }
    }

    // Evaluated against the current state. When no server time can be estimated, Instant.EPOCH is
    // used as the reference time.
    fun authority(): ValraLiaAuthority {
        val value = stateFlow.value
        return ValraLiaPolicy.resolveWatchReason(value, serverNow() ?: Instant.EPOCH)
    }

    /** 服务端当前时间:优先用时钟估计,否则按上次 liveness 的服务端时间外推。 */
    fun serverNow(): Instant? {
        // The clock estimate is preferred. Otherwise the last adopted liveness time is
        // extrapolated; for example, liveness adopted 1500 ms ago gives its serverNow plus 1500
        // ms.
        val nowMs = monotonicMs()
        clock.estimatedServerTime(nowMs)?.let { return it }
        val liveness = stateFlow.value.liveness ?: return null
        // Extrapolation from the last adopted liveness is clamped at zero, so the estimate never
        // runs behind liveness.serverNow.
        return liveness.serverNow.plusMillis((nowMs - lastSnapshotMonotonicMs).coerceAtLeast(0L))
    }

    /** 单飞的上下文拉取循环:直到已完成轮次追上已请求轮次为止。 */
    private suspend fun fetchLoop() {
        // Runs as the only fetch loop while syncInProgress is true. Each pass serves the latest
        // requested round, so several requests that arrive during one fetch collapse into one
        // further fetch.
        while (true) {
            val (round, token) = mutex.withLock {
                if (isStopped || suspended || fetchedRound >= syncRound) {
                    syncInProgress = false
                    return
                }
                // For example, with syncRound 5 and fetchedRound 2, one fetch marks round 5 done.
                // The token records which channel connection the fetch belongs to.
                syncRound to startToken
            }
            // Waits and retries without holding the lock. A null result means the session stopped,
            // was detached or was suspended.
            val outcome = contextWithRetry()
            if (outcome == null) {
                mutex.withLock { syncInProgress = false }
                return
            }
            mutex.withLock {
                if (isStopped) {
                    syncInProgress = false
                    return
                }
                // maxOf keeps the counter monotonic even if the session is reset while rounds
                // overlap.
                fetchedRound = maxOf(fetchedRound, round)
                // The sample is timestamped when it is added, after the lock has been taken.
                outcome.position?.let { clock.addSample(it, monotonicMs()) }
                // applyLocked returns true only when it scheduled a refetch. Any other outcome
                // resets the refetch backoff counter to zero.
                if (!applyLocked(outcome.result.snapshot, outcome.result.liveness, outcome.result.self)) {
                    refetchAttempt = 0
                }
                val connected = connectionId
                // 本轮期间 channel 未换代,才把连接视为已同步
                if (!isStopped && token == startToken && connected != null) {
                    // Marks the connection live. It then starts the heartbeat, which is a no-op if
                    // one is already running, and re-evaluates preparation, since auto-confirm
                    // requires a Live link.
                    stateFlow.value = stateFlow.value.copy(link = RoomLinkState.Live(connected))
                    startHeartbeatLocked()
                    refreshPreparationLocked()
                }
                // While the estimator still wants samples, another round is requested, so the loop
                // keeps fetching until calibration has enough samples.
                if (!isStopped && clock.hasRemainingSamples) {
                    syncRound += 1L
                }
                publishClockLocked()
            }
        }
    }

    // Cancels every loop and resets the clock, but leaves the stopped flag and the link unchanged.
    // Callers set a terminal link before calling it.
    private fun stopLoopsLocked() {
        backgroundJob?.cancel()
        channelJob?.cancel()
        heartbeatJob?.cancel()
        refetchJob?.cancel()
        renewJob?.cancel()
        leaseCheckJob?.cancel()
        mediaEpochTickJob?.cancel()
        clock.reset()
        publishClockLocked()
    }

    /** 离开:先关停本地循环,等 channel 任务结束,再发一次 leave 请求。 */
    suspend fun leave(request: RoomAction.LeaveAction): RoomOutcome {
        // Closes first so no later response or event changes state. The leave request itself goes
        // directly to the repository, so its result is returned but not applied.
        close()
        // Reads channelJob under the lock so the join waits for the collector last launched.
        val job = mutex.withLock { channelJob }
        job?.join()
        return repository.subscribe(request)
    }

    /**
     * 采纳一份快照/liveness/self。返回值表示快照需要重拉。
     * 快照进入终态时会话转为 Ended 并停下所有循环。
     */
    private fun applyLocked(snapshot: ValraLiaState?, liveness: ValraLiaLiveness?, self: ValraLiaSelf?): Boolean {
        // Works on a local copy and publishes it once, at the terminal branch or at the end.
        var value = stateFlow.value
        // A snapshot for a different key is ignored completely, including the liveness and self
        // passed with it.
        if (snapshot != null && snapshot.roomId != value.snapshotKey) return false
        val needsRefetch: Boolean
        if (snapshot != null) {
            // Applied may report a revision gap, which is counted. Refetch counts a protocol
            // anomaly and schedules a refetch. Ignored leaves the state as it was.
            when (val result = ValraLiaReducer.applyIncoming(value.snapshot, snapshot)) {
                is ValraLiaReducer.ReduceOutcome.Applied -> {
                    value = value.copy(
                        snapshot = result.snapshot,
                        revisionGapCount = value.revisionGapCount + if (result.gap) 1 else 0,
                    )
                    needsRefetch = false
                }
                is ValraLiaReducer.ReduceOutcome.Refetch -> {
                    value = value.copy(protocolAnomalyCount = value.protocolAnomalyCount + 1)
                    needsRefetch = true
                }
                is ValraLiaReducer.ReduceOutcome.Ignored -> needsRefetch = false
            }
        } else {
            needsRefetch = false
        }
        // A terminal snapshot ends the session. Control, preparation and liveness are cleared
        // before the loops are cancelled.
        if (value.snapshot is ValraLiaState.ValraLiaTerminal) {
            stateFlow.value = value.copy(
                liveness = null,
                self = null,
                link = RoomLinkState.Ended,
                heldControlEpoch = null,
                preparation = SyncState.NotApplicable,
            )
            stopLoopsLocked()
            return false
        }
        if (liveness != null) {
            // Identity comparison: self and the held epoch change only when the incoming liveness
            // object itself was picked as newer.
            val merged = ValraLiaReducer.pickNewer(value.liveness, liveness)
            // 只有新 liveness 被采纳时才连同 self 一起更新
            if (merged === liveness) {
                value = value.copy(liveness = liveness, self = self ?: value.self)
                lastSnapshotMonotonicMs = monotonicMs()
                // Taking control records the liveness controlEpoch, which renewal then uses.
                if (self != null && self.canControl) {
                    value = value.copy(heldControlEpoch = liveness.controlEpoch)
                }
            }
        }
        val open = value.snapshot as ValraLiaState.ValraLiaOpen
        val held = value.heldControlEpoch
        // Control is dropped once the snapshot's epoch moves past the held one. For example, held
        // 4 and snapshot 5 clears it, while held 5 and snapshot 5 keeps it.
        if (held != null && open.controlEpoch > held) {
            value = value.copy(heldControlEpoch = null)
        }
        stateFlow.value = value
        if (needsRefetch) {
            scheduleRefetchLocked()
        }
        // Only after start(): if the snapshot's epoch is ahead of liveness (missing liveness
        // counts as 0), a context round is requested to catch liveness up.
        if (active) {
            if (open.controlEpoch > (value.liveness?.controlEpoch ?: 0L)) {
                requestContextLocked()
            }
        }
        // Done after publishing, because each of these reads stateFlow.value. Renewal needs the
        // updated held epoch and lease checks need the new hostLeaseUntil.
        startRenewLocked(false)
        scheduleLeaseCheckLocked()
        observeMediaEpochLocked()
        refreshPreparationLocked()
        return needsRefetch
    }

    /** 媒体纪元变化:重置本地媒体与预载计数,并在 30s 后重算一次预载状态。 */
    private fun observeMediaEpochLocked() {
        // Acts only on an open snapshot whose media epoch differs from the last one seen.
        val open = stateFlow.value.snapshot as? ValraLiaState.ValraLiaOpen ?: return
        if (mediaEpoch == open.mediaEpoch) return
        mediaEpoch = open.mediaEpoch
        mediaEpochFirstSeenMonotonicMs = monotonicMs()
        // Media reported earlier survives only if it already belongs to the new epoch.
        if (localMedia?.mediaEpoch != open.mediaEpoch) {
            localMedia = null
        }
        preparationAttempts = 0
        mediaEpochTickJob?.cancel()
        // The 30 s re-check lets SyncStateCalculator see a larger elapsed time even if no other
        // event arrives. It is scheduled only once the session is active.
        if (active && !isStopped) {
            mediaEpochTickJob = scope.launch {
                delay(30_000L)
                mutex.withLock {
                    refreshPreparationLocked()
                }
            }
        }
    }

    // Returns immediately. The actual suspend happens only if the app stays in the background for
    // backgroundGraceMs.
    fun onBackground() {
        scope.launch {
            mutex.withLock {
                if (!isStopped && foreground) {
                    foreground = false
                    backgroundJob?.cancel()
                    backgroundJob = scope.launch {
                        delay(timing.backgroundGraceMs)
                        mutex.withLock {
                            // Re-checked after the delay, so returning to the foreground within
                            // the grace period, or closing, prevents the suspend.
                            if (!isStopped && !foreground) {
                                suspendLocked()
                            }
                        }
                    }
                }
            }
        }
    }

    // Collector callback that takes the lock itself. Events are dropped while the session is
    // stopped or suspended.
    private suspend fun onChannelEvent(event: RoomSnapshotState) {
        mutex.withLock {
            if (isStopped || suspended) return
            when (event) {
                is RoomSnapshotState.Subscribed -> {
                    // A new token means any fetch begun on the previous connection cannot mark
                    // this one Live. The generation becomes the connection id reported in Live.
                    startToken += 1L
                    connectionId = event.generation
                    clock.startSampling()
                    publishClockLocked()
                    requestContextLocked()
                }
                RoomSnapshotState.Interrupted -> {
                    // The token bump invalidates any in-flight round. The clock restarts its
                    // samples on the next Subscribed.
                    startToken += 1L
                    connectionId = null
                    clock.reset()
                    stateFlow.value = stateFlow.value.copy(link = RoomLinkState.Reconnecting)
                    publishClockLocked()
                }
                is RoomSnapshotState.Row -> {
                    val snapshot = event.snapshot
                    // A row without a snapshot is treated as an anomaly and recovered by a
                    // backed-off context fetch.
                    if (snapshot == null) {
                        val value = stateFlow.value
                        stateFlow.value = value.copy(protocolAnomalyCount = value.protocolAnomalyCount + 1)
                        scheduleRefetchLocked()
                    } else {
                        applyLocked(snapshot, null, null)
                    }
                }
            }
        }
    }

    // Maps a failed request to a recovery step. Any mapping not listed here needs no local action.
    private fun handleFailureLocked(action: RoomAction, error: WatchTogetherError) {
        when (ValraLiaPolicy.mapFailure(action, error)) {
            // Lost control clears the held epoch and stops renewal, then fetches context to learn
            // the current controller.
            ValraLiaFailureAction.LostControl -> {
                stateFlow.value = stateFlow.value.copy(heldControlEpoch = null)
                renewJob?.cancel()
                requestContextLocked()
            }
            // Forces an immediate renewal by restarting the renew loop.
            ValraLiaFailureAction.RenewLease -> startRenewLocked(true)
            ValraLiaFailureAction.Reconcile,
            ValraLiaFailureAction.RoomUnavailable -> requestContextLocked()
            else -> Unit
        }
    }

    // If already suspended, the channel is rebuilt and the link shows Reconnecting until a round
    // completes. Within the grace period, only the clock and context are resynced.
    fun onForeground() {
        scope.launch {
            mutex.withLock {
                if (!isStopped && !foreground) {
                    foreground = true
                    backgroundJob?.cancel()
                    backgroundJob = null
                    if (suspended) {
                        suspended = false
                        stateFlow.value = stateFlow.value.copy(link = RoomLinkState.Reconnecting)
                        startChannelLocked()
                    } else {
                        resyncLocked()
                    }
                }
            }
        }
    }

    // Ignored before start(), after close, and while suspended, since the suspended path recovers
    // through onForeground.
    fun onNetworkRecovered() {
        scope.launch {
            mutex.withLock {
                if (!isStopped && !suspended && active) {
                    resyncLocked()
                }
            }
        }
    }

    // Skips the write when both clock fields already match the estimator.
    private fun publishClockLocked() {
        val value = stateFlow.value
        val status = clock.status()
        val degraded = clock.isSampling
        if (value.clock == status && value.clockCalibrating == degraded) return
        stateFlow.value = value.copy(clock = status, clockCalibrating = degraded)
    }

    // Returns its argument so callers can publish and return the outcome in one expression.
    private fun setCommandLocked(outcome: ValraLiaCommandState): ValraLiaCommandState {
        stateFlow.value = stateFlow.value.copy(command = outcome)
        return outcome
    }

    // The clock is reset before sampling restarts, so old samples do not mix with the new round's
    // sample.
    private fun resyncLocked() {
        clock.reset()
        clock.startSampling()
        publishClockLocked()
        requestContextLocked()
    }

    /** 重算预载状态;需要预载且条件满足时发出预载命令(可选随后自动恢复播放)。 */
    private fun refreshPreparationLocked() {
        if (isStopped) return
        val value = stateFlow.value
        val authority = authority()
        val controlling = authority is ValraLiaAuthority.Controlling && authority.leaseValid
        // The elapsed time since the current media epoch was first seen is given to the calculator
        // together with the local media.
        val preparation = SyncStateCalculator.evaluate(
            value.snapshot,
            controlling,
            localMedia,
            monotonicMs() - mediaEpochFirstSeenMonotonicMs,
        )
        if (preparation != value.preparation) {
            stateFlow.value = value.copy(preparation = preparation)
        }
        // Auto-confirm needs NeedsConfirm, an active session, a Live link, no command or
        // preparation in flight, and fewer than autoConfirmMaxAttempts tries in this epoch.
        if (preparation is SyncState.NeedsConfirm && active && value.link is RoomLinkState.Live &&
            !commandInFlight && !preparationInFlight && preparationAttempts < timing.autoConfirmMaxAttempts
        ) {
            preparationInFlight = true
            // Counted per media epoch and reset when the epoch changes, so retries stop once the
            // cap is reached.
            preparationAttempts++
            val epoch = (value.snapshot as? ValraLiaState.ValraLiaOpen)?.mediaEpoch
            scope.launch {
                try {
                    // Runs outside the lock. sendCommand marks commandInFlight, so the auto-play
                    // that follows may get Busy if a user command started meanwhile.
                    val outcome = sendCommand(preparation.command)
                    if (timing.autoPlayAfterConfirm && outcome is ValraLiaCommandState.Applied) {
                        val open = stateFlow.value.snapshot as? ValraLiaState.ValraLiaOpen
                        if (open != null && epoch != null && open.mediaEpoch == epoch && open.hasDuration &&
                            open.transport == ValraLiaTransport.Paused
                        ) {
                            sendCommand(PlaybackCommand.Play)
                        }
                    }
                } finally {
                    // Clears the flag and re-evaluates, which may send another attempt if the
                    // state still needs confirmation.
                    mutex.withLock {
                        preparationInFlight = false
                        refreshPreparationLocked()
                    }
                }
            }
        }
    }

    // Accepted only for the open snapshot's current media epoch. Reports for any other epoch are
    // dropped.
    fun reportLocalMedia(media: WatchLocalMedia) {
        scope.launch {
            mutex.withLock {
                if (!isStopped) {
                    val open = stateFlow.value.snapshot as? ValraLiaState.ValraLiaOpen
                    if (open != null && media.mediaEpoch == open.mediaEpoch) {
                        localMedia = media
                        refreshPreparationLocked()
                    }
                }
            }
        }
    }

    /** 请求一轮上下文;拉取循环未在跑时启动它。 */
    private fun requestContextLocked() {
        // The round counter is bumped even while a loop runs. The running loop sees fetchedRound
        // below syncRound and fetches again.
        if (isStopped || suspended) return
        syncRound += 1L
        if (!syncInProgress) {
            syncInProgress = true
            scope.launch {
                fetchLoop()
            }
        }
    }

    /** 提交命令,可重试的失败在尝试次数与总等待预算内重试。 */
    private suspend fun runCommand(request: RoomAction.CommandAction): ValraLiaCommandState {
        // attempt is 1-based for display, and backoff uses attempt − 1. elapsedMs counts only
        // planned waits, not request time.
        val command = request.command
        var attempt = 1
        var elapsedMs = 0L
        while (true) {
            mutex.withLock {
                // Each attempt first publishes Sending with its number, unless the session has
                // stopped.
                if (isStopped) return ValraLiaCommandState.Refused(command, ValraLiaCommandRejection.NotLive)
                setCommandLocked(ValraLiaCommandState.Sending(command, attempt))
            }
            // submit applies any returned snapshot and runs failure handling before the outcome is
            // mapped here.
            val outcome: ValraLiaCommandState? = when (val result = submit(request)) {
                is RoomOutcome.SuccessOutcome -> ValraLiaCommandState.Applied(command)
                is RoomOutcome.FailureOutcome -> {
                    val action = ValraLiaPolicy.mapSendFailure(result.error)
                    if (action != ValraLiaFailureAction.RetrySame) {
                        ValraLiaCommandState.Failed(command, result.error, action)
                    } else {
                        val delayMs = result.retryAfterSeconds?.let { it * 1000L } ?: backoffMs(attempt - 1)
                        val nextElapsedMs = elapsedMs + delayMs
                        // Retries only while both limits hold. For example, if the budget were
                        // 5000 with 4000 already spent, a 2000 ms hint would end with Unconfirmed
                        // rather than wait.
                        if (attempt < timing.commandMaxAttempts && nextElapsedMs <= timing.commandRetryBudgetMs) {
                            delay(delayMs)
                            elapsedMs = nextElapsedMs
                            attempt++
                            null
                        } else {
                            ValraLiaCommandState.Unconfirmed(command, result.error)
                        }
                    }
                }
            }
            if (outcome != null) {
                return mutex.withLock {
                    // The final result is published unless the session stopped meanwhile, in which
                    // case Refused(NotLive) is returned unpublished.
                    if (isStopped) ValraLiaCommandState.Refused(command, ValraLiaCommandRejection.NotLive) else setCommandLocked(outcome)
                }
            }
        }
    }

    /** 未持有控制权时,在他人租约到期(加宽限)后核视一次上下文。 */
    private fun scheduleLeaseCheckLocked() {
        // Lease checks run only for an active session that is not stopped or suspended. Other
        // callers reach here again after start.
        if (isStopped || !active || suspended) return
        val value = stateFlow.value
        val expiresAt = value.liveness?.hostLeaseUntil
        if (value.heldControlEpoch == null && expiresAt != null) {
            // One timer per expiry instant. A repeated liveness with the same hostLeaseUntil keeps
            // the existing timer.
            if (expiresAt != scheduledLeaseExpiry) {
                scheduledLeaseExpiry = expiresAt
                leaseCheckJob?.cancel()
                val now = serverNow()
                // Without a server time estimate no timer is launched, yet this expiry is still
                // recorded as scheduled.
                if (now != null) {
                    // For example, an expiry 10 000 ms ahead waits 10 000 ms plus
                    // leaseCheckSlackMs. An expiry already past waits only the slack.
                    val delayMs = Duration.between(now, expiresAt).toMillis().coerceAtLeast(0L) +
                        timing.leaseCheckSlackMs
                    leaseCheckJob = scope.launch {
                        delay(delayMs)
                        mutex.withLock {
                            requestContextLocked()
                        }
                    }
                }
            }
        } else {
            // Holding control, or having no lease time, cancels any pending check and forgets the
            // recorded expiry.
            leaseCheckJob?.cancel()
            scheduledLeaseExpiry = null
        }
    }

    // The counter grows on every call, even when a refetch is already pending, so the next wait is
    // longer. fetchLoop resets it after a clean apply.
    private fun scheduleRefetchLocked() {
        if (isStopped) return
        refetchAttempt++
        if (refetchJob?.isActive == true) return
        // The first refetch uses backoffMs(0), and the third uses backoffMs(2).
        val delayMs = backoffMs(refetchAttempt - 1)
        refetchJob = scope.launch {
            delay(delayMs)
            mutex.withLock {
                requestContextLocked()
            }
        }
    }

    // Only one command at a time. Policy may refuse a command or report it already confirmed
    // without any network call.
    suspend fun sendCommand(command: PlaybackCommand): ValraLiaCommandState {
        val request = mutex.withLock {
            if (isStopped) return ValraLiaCommandState.Refused(command, ValraLiaCommandRejection.NotLive)
            if (commandInFlight) return ValraLiaCommandState.Busy
            val value = stateFlow.value
            when (val decision = ValraLiaPolicy.checkCommand(value, authority(), command)) {
                is ValraLiaConfirmation.Rejected -> return setCommandLocked(ValraLiaCommandState.Refused(command, decision.reason))
                ValraLiaConfirmation.AlreadyConfirmed -> return setCommandLocked(ValraLiaCommandState.Applied(command))
                ValraLiaConfirmation.Allowed -> Unit
            }
            commandInFlight = true
            // A fresh command id is drawn each call. runCommand retries reuse the same request, so
            // they keep that id.
            ValraLiaPolicy.buildCommand(value, commandIds(), command)
        }
        // The in-flight flag is cleared and preparation re-evaluated however runCommand ends,
        // including by cancellation.
        try {
            return runCommand(request)
        } finally {
            mutex.withLock {
                commandInFlight = false
                refreshPreparationLocked()
            }
        }
    }

    // Idempotent: only the first call on a session that is not stopped opens the channel and
    // starts renewal.
    fun start() {
        scope.launch {
            mutex.withLock {
                if (!active && !isStopped) {
                    active = true
                    startChannelLocked()
                    startRenewLocked(false)
                    observeMediaEpochLocked()
                    refreshPreparationLocked()
                }
            }
        }
    }

    // The collector itself holds no lock. Each event takes the mutex inside onChannelEvent.
    private fun startChannelLocked() {
        channelJob = scope.launch {
            repository.observeChannel(roomId).collect { event ->
                onChannelEvent(event)
            }
        }
    }

    /** 心跳:随机间隔后按需重同步时钟,并请求一轮上下文。 */
    private fun startHeartbeatLocked() {
        // Heartbeats run only while not suspended, and a running heartbeat is reused.
        if (suspended) return
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = scope.launch {
            while (true) {
                // The interval is drawn uniformly from heartbeatMinMs to heartbeatMaxMs inclusive,
                // because nextLong's upper bound is exclusive.
                delay(random.nextLong(timing.heartbeatMinMs, timing.heartbeatMaxMs + 1L))
                mutex.withLock {
                    if (isStopped) return@launch
                    // Clock sampling restarts only when the estimator says it is due. A context
                    // round is requested on every beat.
                    if (clock.shouldResync(monotonicMs())) {
                        clock.startSampling()
                        publishClockLocked()
                    }
                    requestContextLocked()
                }
            }
        }
    }

    /** 持有控制权时启动续租;[force] 为 true 时取消在跑的续租并立即续一次。 */
    private fun startRenewLocked(force: Boolean) {
        // Needs an active session that is not stopped or suspended and a held control epoch.
        // Without force, a running loop is left as is.
        if (isStopped || !active || suspended || stateFlow.value.heldControlEpoch == null) return
        val job = renewJob
        if (job != null && job.isActive) {
            if (!force) return
            renewJob?.cancel()
        }
        renewJob = scope.launch {
            // force skips the first wait so the lease is renewed at once.
            var immediate = force
            while (true) {
                if (!immediate) delay(timing.renewIntervalMs)
                immediate = false
                // Renewal is the room's renew_lease for the held control epoch; it leaves
                // playback alone.
                val renewal = mutex.withLock {
                    // The epoch is re-read every cycle. Losing control ends the loop, and a newer
                    // held epoch is used automatically.
                    val epoch = stateFlow.value.heldControlEpoch
                    if (isStopped || epoch == null) return@launch
                    RoomAction.RenewLeaseAction(roomId, epoch)
                }
                // Sent outside the lock.
                submit(renewal)
            }
        }
    }

    // Runs without the lock and only once. An Ended or Detached link is kept, and any other link
    // becomes Left, which makes isStopped true.
    fun close() {
        if (stopped) return
        stopped = true
        backgroundJob?.cancel()
        channelJob?.cancel()
        heartbeatJob?.cancel()
        refetchJob?.cancel()
        renewJob?.cancel()
        leaseCheckJob?.cancel()
        mediaEpochTickJob?.cancel()
        val value = stateFlow.value
        stateFlow.value = if (value.link != RoomLinkState.Ended && value.link !is RoomLinkState.Detached) {
            value.copy(link = RoomLinkState.Left)
        } else {
            value
        }
    }

    // The request runs outside the lock. The outcome is always returned, but it is applied only if
    // the session has not been closed.
    suspend fun submit(action: RoomAction): RoomOutcome {
        val outcome = repository.subscribe(action)
        mutex.withLock {
            if (stopped) return outcome
            when (outcome) {
                is RoomOutcome.SuccessOutcome -> {
                    applyLocked(outcome.snapshot, outcome.liveness, outcome.self)
                }
                is RoomOutcome.FailureOutcome -> {
                    // A failure that carries the current snapshot is applied first, so failure
                    // handling sees the latest state.
                    outcome.currentSnapshot?.let { applyLocked(it, null, null) }
                    handleFailureLocked(action, outcome.error)
                }
            }
        }
        return outcome
    }

    /** 转入后台挂起:停 channel 与各循环,回前台时重建。 */
    private fun suspendLocked() {
        // Unlike stopLoopsLocked this clears the channel handle and the recorded lease expiry, and
        // marks the link Backgrounded so it can be rebuilt.
        suspended = true
        startToken += 1L
        connectionId = null
        channelJob?.cancel()
        channelJob = null
        heartbeatJob?.cancel()
        refetchJob?.cancel()
        renewJob?.cancel()
        leaseCheckJob?.cancel()
        scheduledLeaseExpiry = null
        clock.reset()
        stateFlow.value = stateFlow.value.copy(link = RoomLinkState.Backgrounded)
        publishClockLocked()
    }

    /** 可认领时,距离租约到期后 120s 还剩的毫秒数。 */
    fun leaseGraceRemainingMs(): Long? {
        // For example, a lease that expires in 30 s gives 150 000 ms. A lease that expired more
        // than 120 s ago gives 0.
        val authority = authority() as? ValraLiaAuthority.Watching ?: return null
        if (!authority.canClaim) return null
        val expiresAt = stateFlow.value.liveness?.hostLeaseUntil ?: return null
        val now = serverNow() ?: return null
        return Duration.between(now, expiresAt.plusMillis(120_000L)).toMillis().coerceAtLeast(0L)
    }

    // Null when the room is not open or no server time can be estimated.
    fun currentPositionMs(): Long? {
        val open = stateFlow.value.snapshot as? ValraLiaState.ValraLiaOpen ?: return null
        val now = serverNow() ?: return null
        return SyncStateCalculator.computePositionMs(open, now)
    }

    /** 一轮上下文拉取的成功结果与对应的时钟样本。 */
    class SyncOutcome(val result: RoomOutcome.SuccessOutcome, val position: ClockSample?)

    // Only contextWithRetry consults this set. A command failure with one of these errors goes
    // through handleFailureLocked instead.
    companion object {
        /** 遇到即终止会话的错误。 */
        private val FATAL_ERRORS: Set<WatchTogetherError> = setOf(
            WatchTogetherError.NotAMember,
            WatchTogetherError.RoomNotFound,
            WatchTogetherError.RoomClosed,
            WatchTogetherError.RoomExpired,
            WatchTogetherError.WatchTogetherDisabled,
            WatchTogetherError.NotInCohort,
            WatchTogetherError.UpdateRequired,
            WatchTogetherError.IntegrityRequired,
            WatchTogetherError.InvalidRequest,
        )
    }
}
