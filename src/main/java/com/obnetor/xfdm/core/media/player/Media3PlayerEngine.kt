/*
 * Drives one ExoPlayer for a playback session and runs a GPU video-enhancement chain on its
 * output. setSource registers any inlined HLS playlists, resets per-source state, applies effects
 * and prepares the media item. Two analytics listeners then feed format, size, render and
 * dropped-frame events into resolveEffectState, which asks VideoEnhancementPlanner for a plan from
 * the mode, viewport, HDR flag, memory budget and the shared failure state. Plan changes reach
 * reapplyEnhancement through scheduleApply or onOutputSizeChanged, and it either swaps effects in
 * place or reloads the item; applyVideoEffects may rebuild the whole ExoPlayer, carrying
 * listeners, view and settings over. Effect errors step down through bypass flags and degrade
 * levels, while diagnostics and trace events record each transition.
 */
package com.obnetor.xfdm.core.media.player

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Effect
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.effect.LanczosResample
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import com.obnetor.xfdm.core.media.PlaybackMediaType
import com.obnetor.xfdm.core.media.PlayerVideoAspectMode
import com.obnetor.xfdm.core.media.PlayerVideoEnhancementMode
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementApplyMode
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementApplyReason
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementDebugOverrides
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementDiagnosticsCollector
import com.obnetor.xfdm.core.media.throughput.CountingDataSourceFactory
import com.obnetor.xfdm.core.media.throughput.NetworkTransferCounter
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.NoOpBridge
import com.obnetor.xfdm.core.observability.ProblemBreadcrumb
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import engine.PlayerEngine
import engine.VideoEnhancementInfo
import engine.VideoQualityOption
import engine.autoSelectedQualityId
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import video.enhancement.StatsSnapshot
import app.brasanex.PlaybackSessionListener
import transfer.TransferRateSampler

/**
 * Wraps [ExoPlayer] with video enhancement: Media3 video effects for Anime4K, viewport resampling and
 * CAS sharpening, with degrade steps when the effect pipeline fails.
 */
class Media3PlayerEngine(
    private val context: Context,
    dataSourceFactory: DataSource.Factory,
    private val playbackTraceSessionId: String,
    private val sourceMode: String,
    initialVideoEnhancementMode: PlayerVideoEnhancementMode,
    private val hdrSupported: Boolean = false,
    videoEnhancementFailureState: VideoEnhancementFailureState,
    videoEnhancementDiagnostics: VideoEnhancementDiagnosticsCollector,
    videoEnhancementDebugOverrides: VideoEnhancementDebugOverrides = VideoEnhancementDebugOverrides(),
    private val problemReporter: ProblemReporter = NoOpBridge,
    private val networkTransfers: NetworkTransferCounter = NetworkTransferCounter(),
    private val qoeHooks: PlaybackSessionListener = PlaybackSessionListener.NoOp,
) : PlayerEngine {
    private val upstreamFactory: DataSource.Factory = dataSourceFactory
    private val failureState = videoEnhancementFailureState
    private val diagnostics = videoEnhancementDiagnostics
    private val debugOverrides = videoEnhancementDebugOverrides
    /**
     * Host and path summary built by describeSource; only written to logcat lines in setSource and
     * onPlayerError, so query strings never reach them.
     */
    private var sourceDescription: String = ""
    // Inlined HLS playlists registered per source; the counting factory records transferred bytes.
    private val inlinedPlaylists = PlaylistStore()
    /**
     * Fed the running transfer total by resolvePositionResumeTarget; setSource and release reset
     * it, so no sample spans two sources.
     */
    private val transferRateSampler = TransferRateSampler()
    /**
     * Chain used by every player that createPlayer builds: the inlined-playlist factory wraps the
     * caller's factory, and the counting layer on top adds bytes to networkTransfers, which
     * recordBandwidth and the rate sampler read.
     */
    private val countingFactory = CountingDataSourceFactory(
        InlinedMasterPlaylistDataSourceFactory(dataSourceFactory, inlinedPlaylists),
        networkTransfers,
    )
    /**
     * Hex identity hash of this engine; withSessionFields puts it on every trace event, so logs
     * from several live engines can be told apart.
     */
    private val engineId = Integer.toHexString(System.identityHashCode(this))
    /**
     * Incremented by each setSource and logged as source_gen, so events can be grouped per source.
     */
    private var sourceGeneration: Long = 0
    /**
     * Any value other than Off counts as active in isEnhancementActive; changed only through
     * setVideoEnhancementMode.
     */
    private var enhancementMode: PlayerVideoEnhancementMode = initialVideoEnhancementMode
    /**
     * Starts at the display size, each side clamped to at least 1, until onOutputSizeChanged
     * reports the real surface size.
     */
    private var viewport = Viewport(
        width = context.resources.displayMetrics.widthPixels.coerceAtLeast(1),
        height = context.resources.displayMetrics.heightPixels.coerceAtLeast(1),
    )
    /**
     * Viewport of the last successful applyVideoEffects, null until the first one; pendingTick
     * compares it with viewport to decide whether a delayed reapply is still needed.
     */
    private var appliedViewport: Viewport? = null
    /**
     * Held weakly so the engine does not keep a detached view alive; every use copes with the
     * referent being cleared.
     */
    private var viewRef: WeakReference<PlayerView>? = null
    /**
     * Decoded size from format or size events; null until known and reset by setSource, and while
     * null the planner gets no Anime4K input and the diagnostics scale is null.
     */
    private var inputSize: StatsSnapshot? = null
    /**
     * Source frame rate, or null when the format reports none; handed to the planner and to
     * shouldDowngrade.
     */
    private var frameRate: Float? = null

    /** Set when Anime4K Fast was found ineligible for the current source. */
    private var anime4kFastBypassed: Boolean = false

    /** Performance fallback rung chosen from frame cadence samples. */
    private var perfFallback: Anime4kPerfFallback = Anime4kPerfFallback.None
    /**
     * Exists only while the current chain holds an Anime4K effect; checkPerfFallback returns early
     * while it is null.
     */
    private var frameCadenceSampler: FrameCostTracker? = null
    /**
     * Limits the suppressed-degrade log to one line per effect chain; toEffects clears it whenever
     * it builds a new sampler.
     */
    private var perfDegradeSuppressed: Boolean = false

    /** Monotonic generation for [toEffects]; callbacks from older generations are ignored. */
    @Volatile
    private var effectGeneration: Long = 0
    /**
     * checkNotNull makes construction fail if the service is missing, because memory class drives
     * both the buffer sizes and the texture budgets.
     */
    private val activityManager: ActivityManager =
        checkNotNull(context.getSystemService(ActivityManager::class.java))
    // Anime4K memory budgets; re-read before every effects apply.
    private var memoryBudget: Anime4kTextureBudgetProfile = readMemoryInfo()
    /**
     * Set from the input transfer function or when an effect rejects HDR; only setSource clears
     * it, and the planner receives it as its HDR bypass input.
     */
    private var hdrBypassed: Boolean = false
    /**
     * -1 until the first apply; passed to computeRecreateDelay when deciding how soon a viewport
     * change may reapply.
     */
    private var lastApplyElapsed: Long = -1L
    /**
     * Start of the playback time not yet credited by syncPlaybackState; each sync and each apply
     * moves it to now.
     */
    private var lastTickElapsed: Long = SystemClock.elapsedRealtime()
    /**
     * End of the warm-up window, 3000 ms after each apply; dropped frames are only counted once
     * hasElapsedSince passes it, and syncPlaybackState hands it to computeRemainingWindow.
     */
    private var graceUntilMs: Long = 0L
    /**
     * Index of the 10-second bucket of total playback time last logged, e.g. 9,800 ms is bucket 0
     * and 10,200 ms bucket 1; syncPlaybackState logs enhance_ab_sample when the index grows.
     */
    private var lastSampleBucket: Long = diagnostics.diagnostics.value.totalPlaybackDurationMs / 10_000L
    /**
     * Set after the first prepare and never cleared, so from then on every apply assumes a media
     * item exists; callbacks before it skip reapplying.
     */
    private var sourceLoaded = false
    /**
     * Raised by seekTo and cleared by seekStateListener or rebuildPlayer; reported by
     * isBufferingPostSeek.
     */
    @Volatile
    private var seeking = false
    /**
     * Guards the engine counter against a second decrement and stops pending ticks, queued
     * applies, resizes and reapplies after release.
     */
    private var released = false
    /**
     * True from scheduleApply until its posted block finishes; format, size and error paths check
     * it so several triggers collapse into one reapply.
     */
    private var applyPending = false

    /** Whether the effects video sink is armed; the attached view letterboxes effect output while set. */
    private var videoSink = false
    /**
     * Identity-based set, so listeners are tracked by instance even if equals is overridden;
     * rebuildPlayer moves all of them onto the new player.
     */
    private val externalListeners = Collections.newSetFromMap(IdentityHashMap<Player.Listener, Boolean>())
    /**
     * Delayed and coalesced applies all run on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Delayed viewport reapply; it checks the guards again when it runs, because release, a mode
     * change or another apply may have happened since it was posted.
     */
    private val pendingTick: Runnable = Runnable {
        if (!released && sourceLoaded && isEnhancementActive() && appliedViewport != viewport) {
            reapplyEnhancement(VideoEnhancementApplyReason.Viewport)
        }
    }
    // Clears the seeking flag once a seek has settled.
    private val seekStateListener = object : Player.Listener {
        // Idle, ready and ended all mean no seek is in flight; buffering leaves the flag raised.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                seeking = false
            }
        }

        // Covers seeks that finish without passing through a new playback state: if the player is
        // already ready or ended at the jump, the flag is dropped here.
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Only seek-caused jumps matter; auto transitions and removals leave the flag alone.
            if (reason != Player.DISCONTINUITY_REASON_SEEK && reason != Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                return
            }
            // Reads the current player field, which after a rebuild is the new instance.
            if (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED) {
                seeking = false
            }
        }
    }

    /** Bandwidth estimate written back to the shared memory when the player is released or rebuilt. */
    private var bandwidthMeter: DefaultBandwidthMeter? = null
    /**
     * Transfer total when the current player was built; recordBandwidth subtracts it so each
     * sample covers only that player's bytes.
     */
    private var transferBytesAtStart: Long = 0
    /**
     * Set only when createPlayer installed a custom load control; allocatedBufferBytes reports -1
     * while it is null.
     */
    private var loadAllocator: DefaultAllocator? = null
    /**
     * Read by the load-error policy built in createPlayer, whose lambda sees the live value;
     * setSource clears it for each new source.
     */
    @Volatile
    private var firstFrameRendered = false

    /**
     * Declared after every field createPlayer reads or writes (meter, byte baseline, allocator,
     * counting factory, seek listener), since property initializers run top to bottom;
     * rebuildPlayer replaces it later.
     */
    private var player: ExoPlayer = createPlayer()
    /**
     * Set by setAutoQualityEnabled; while true, onTracksChanged and setSelectedVideoQuality go
     * through syncQuality instead of taking a requested id.
     */
    private var pausedByHost: Boolean = false

    /** Aspect preference pushed to the attached view. */
    private var aspectMode: PlayerVideoAspectMode = PlayerVideoAspectMode.Original

    /** Display aspect ratio of the current video; 0 while unknown. */
    private var sourceAspectRatio: Float = 0f
    /**
     * Last id applied by syncQuality; cleared when auto mode toggles or a new source is set, so
     * the next sync applies even if it picks the same id.
     */
    private var lastQualityId: String? = null

    /**
     * Routes render, play, track, format, size and dropped-frame events into the view hold,
     * quality sync, diagnostics and the effect plan; added to every player, including ones built
     * by rebuildPlayer.
     */
    private val enhancementAnalyticsListener = object : AnalyticsListener {
        override fun onRenderedFirstFrame(
            eventTime: AnalyticsListener.EventTime,
            output: Any,
            renderTimeMs: Long,
        ) {
            // Marks the first frame for the load-error policy and passes the render time to an
            // EnhancementPlayerView; plain views are skipped by the safe cast.
            firstFrameRendered = true
            (viewRef?.get() as? EnhancementPlayerView)?.scheduleHoldIfVisible(renderTimeMs)
        }

        override fun onIsPlayingChanged(
            eventTime: AnalyticsListener.EventTime,
            isPlaying: Boolean,
        ) {
            // Once playback runs, any frame held over a pause or reload is dropped.
            if (isPlaying) (viewRef?.get() as? EnhancementPlayerView)?.clearHeldFrame()
        }

        override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
            // Only in auto mode: new tracks may change the automatic pick, so syncQuality derives
            // it again.
            if (pausedByHost) syncQuality()
        }

        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) {
            // Plan before this format is applied; compared with the plan after it to decide
            // whether a reapply is needed.
            val previous = resolveEffectState()
            val hdr = ColorInfo.isTransferHdr(format.colorInfo)
            // Credits elapsed playback time to the old path before hdrBypassed and inputSize
            // change the status.
            syncPlaybackState()
            hdrBypassed = hdr
            // NO_VALUE and non-positive rates become null; !(it > 0f) also rejects NaN, which
            // fails every comparison.
            frameRate = format.frameRate
                .takeUnless { it == Format.NO_VALUE.toFloat() || !(it > 0f) }
            // A format without dimensions keeps the previous size and aspect ratio.
            if (format.width > 0 && format.height > 0) {
                inputSize = StatsSnapshot(format.width, format.height)
                diagnostics.recordInputSize(requireNotNull(inputSize))
                // Display aspect includes the pixel aspect ratio, e.g. 1440x1080 with ratio 1.333
                // gives 1440 * 1.333 / 1080 = 1.78.
                sourceAspectRatio = format.width * format.pixelWidthHeightRatio / format.height
                pushViewSettings()
            }
            val next = resolveEffectState()
            diagnostics.recordHdr(hdr)
            diagnostics.recordActiveState(isEnhancementActive(), next.status)
            logEvent(
                "enhance_hdr_policy",
                "hdr" to hdr,
                "frame_rate" to frameRate,
                "input" to inputSize,
                "from" to statusName(previous.status),
                "to" to statusName(next.status),
                "anime4k_bypass" to next.anime4kBypassReason?.name,
            )
            // No reapply before the first source (setSource applies on its own), while enhancement
            // is off, when the plan did not change, or when an apply is already queued.
            if (sourceLoaded && isEnhancementActive() && previous != next && !applyPending) {
                scheduleApply(VideoEnhancementApplyReason.Source)
            }
        }

        override fun onVideoSizeChanged(
            eventTime: AnalyticsListener.EventTime,
            videoSize: VideoSize,
        ) {
            // Unknown or empty sizes are ignored so a known inputSize is not overwritten.
            if (videoSize.width <= 0 || videoSize.height <= 0) return
            val previous = resolveEffectState()
            inputSize = StatsSnapshot(videoSize.width, videoSize.height)
            diagnostics.recordInputSize(requireNotNull(inputSize))
            // Same display-aspect formula as the format path; whichever event comes last sets the
            // value.
            sourceAspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            pushViewSettings()
            logEvent(
                "enhance_video_size",
                "input" to inputSize,
                "viewport" to viewport,
            )
            val next = resolveEffectState()
            if (sourceLoaded && isEnhancementActive() && previous != next && !applyPending) {
                scheduleApply(VideoEnhancementApplyReason.Source)
            }
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long,
        ) {
            // Empty reports neither record nor log.
            if (droppedFrames <= 0) return
            val now = SystemClock.elapsedRealtime()
            // Status and active flag are refreshed first so the frames are counted against the
            // path that is live now.
            val resolved = resolveEffectState().status
            diagnostics.recordActiveState(isEnhancementActive(), resolved)
            // Drops inside the warm-up window after an apply are logged with sampled=false but
            // kept out of the A/B counts.
            val sampled = hasElapsedSince(now, graceUntilMs, 0L)
            if (sampled) {
                diagnostics.recordDroppedFrames(isEnhancementActive(), resolved, droppedFrames)
            }
            logEvent(
                "enhance_dropped_frames",
                "mode" to if (isEnhancementActive()) "on" else "off",
                "path" to statusName(resolved),
                "dropped" to droppedFrames,
                "window_ms" to elapsedMs,
                "sampled" to sampled,
            )
        }
    }

    /**
     * Forwards load, format, render, seek, play and state events to qoeHooks; it keeps no state of
     * its own.
     */
    private val qoeAnalyticsListener = object : AnalyticsListener {
        override fun onLoadStarted(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            retryCount: Int,
        ) {
            // Only media-chunk loads report a position; manifest and other loads are skipped.
            if (mediaLoadData.dataType != C.DATA_TYPE_MEDIA) return
            val position = loadEventInfo.dataSpec.position
            // The position is the byte offset where the load starts; the content length is derived
            // from the response headers relative to it.
            qoeHooks.onPositionChanged(position, contentLengthFromHeaders(loadEventInfo.responseHeaders, position))
        }

        override fun onLoadCompleted(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
        ) {
            // Every completed load, of any data type, is reported as bytes and duration.
            qoeHooks.onSpanRecorded(loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs)
        }

        override fun onDownstreamFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            mediaLoadData: MediaLoadData,
        ) {
            // Each video format change counts as a start, so this can fire again when the video
            // track switches.
            if (mediaLoadData.trackType == C.TRACK_TYPE_VIDEO) qoeHooks.onStarted()
        }

        override fun onRenderedFirstFrame(
            eventTime: AnalyticsListener.EventTime,
            output: Any,
            renderTimeMs: Long,
        ) {
            qoeHooks.onFirstFrame()
        }

        override fun onPositionDiscontinuity(
            eventTime: AnalyticsListener.EventTime,
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Only explicit seeks end a span; seek adjustments and automatic transitions do not.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) qoeHooks.onCompleted()
        }

        override fun onPlayWhenReadyChanged(
            eventTime: AnalyticsListener.EventTime,
            playWhenReady: Boolean,
            reason: Int,
        ) {
            // The event carries only playWhenReady, so the playback state is read from the live
            // player.
            qoeHooks.onStateChanged(playWhenReady, toPlaybackState(player.playbackState))
        }

        override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
            qoeHooks.onStateReported(toPlaybackState(state), player.playWhenReady)
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long,
        ) {
            qoeHooks.onStalled(droppedFrames)
        }
    }

    /**
     * Runs after the player exists; registers both analytics listeners and counts this engine,
     * which release decrements once.
     */
    init {
        // Seeds diagnostics with the display-sized viewport and the mode's initial status before
        // any source is set.
        diagnostics.recordViewport(viewportToPair(viewport))
        diagnostics.recordActiveState(isEnhancementActive(), resolveEffectState().status)
        diagnostics.recordHdr(false)
        player.addAnalyticsListener(enhancementAnalyticsListener)
        player.addAnalyticsListener(qoeAnalyticsListener)
        ACTIVE_ENGINE_COUNT.incrementAndGet()
        logEvent(
            "engine_created",
            "source_mode" to sourceMode,
            "memory_class_mib" to activityManager.memoryClass,
            "target_buffer_bytes" to targetBufferBytes,
            "live_engines" to ACTIVE_ENGINE_COUNT.get(),
        )
    }

    /** Configured target buffer size for the source mode; -1 when ExoPlayer defaults apply. */
    val targetBufferBytes: Long
        get() = when (sourceMode) {
            "online_routed" -> LoadControlFactory.capBufferBytes(activityManager.memoryClass).toLong()
            "offline_cache_only" -> LoadControlFactory.bufferBytesFor(activityManager.memoryClass).toLong()
            else -> C.LENGTH_UNSET.toLong()
        }

    /** Bytes currently allocated by the custom load control; -1 without one. */
    val allocatedBufferBytes: Long get() = loadAllocator?.totalBytesAllocated?.toLong() ?: -1L

    override val playWhenReady: Boolean get() = player.playWhenReady

    /**
     * True whenever ExoPlayer reports any playback suppression reason.
     */
    override val isBufferingFromUserAction: Boolean
        get() = player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE

    /**
     * Clamped so callers never see a negative position.
     */
    override val currentPosition: Long get() = player.currentPosition.coerceAtLeast(0L)
    override val bufferedPosition: Long get() = player.bufferedPosition.coerceAtLeast(0L)
    /**
     * ExoPlayer reports C.TIME_UNSET, a negative value, while the duration is unknown; that and 0
     * both read as 0.
     */
    override val duration: Long get() = player.duration.takeIf { it > 0L } ?: 0L

    /**
     * Samples the running transfer total with the caller's clock; the result is whatever the
     * sampler returns, null included.
     */
    override fun resolvePositionResumeTarget(nowMs: Long): Long? =
        transferRateSampler.sample(networkTransfers.totalBytes, nowMs)

    override val isPlaying: Boolean get() = player.isPlaying
    override fun isBufferingPostSeek(): Boolean = seeking
    /**
     * Resolved fresh on each read, so it follows every flag change at once.
     */
    override val videoEnhancementStatus: VideoEnhancementStatus get() = resolveEffectState().status

    /**
     * Scale is the fit ratio, the smaller of the two axis ratios: a 1920x1080 input in a 2400x1080
     * viewport gives min(1.25, 1.0) = 1.0; it is null while the input size is unknown.
     */
    override fun getVideoEnhancementDiagnostics(): VideoEnhancementInfo {
        val input = inputSize
        val viewport = viewport
        val state = resolveEffectState()
        return VideoEnhancementInfo(
            input?.width,
            input?.height,
            viewport.width,
            viewport.height,
            input?.let {
                minOf(
                    viewport.width.toDouble() / it.width,
                    viewport.height.toDouble() / it.height,
                )
            },
            state.anime4kBypassReason,
            state.useAnime4kFast && state.anime4kFastGraphVariant == Anime4kFastGraphVariant.UpscaleM,
        )
    }

    /**
     * Credits playback to the old mode before switching and drops any queued viewport tick, since
     * the reapply below supersedes it; before the first source only diagnostics change, and
     * setSource later applies the new mode.
     */
    override fun setVideoEnhancementMode(mode: PlayerVideoEnhancementMode) {
        if (enhancementMode == mode) return
        syncPlaybackState()
        enhancementMode = mode
        mainHandler.removeCallbacks(pendingTick)
        val resolved = resolveEffectState().status
        diagnostics.recordActiveState(isEnhancementActive(), resolved)
        logStatsEvent(
            "command_enhance",
            "enabled" to isEnhancementActive(),
            "requested_mode" to mode.name.lowercase(Locale.ROOT),
            "path" to statusName(resolved),
        )
        if (sourceLoaded) reapplyEnhancement(VideoEnhancementApplyReason.User)
    }

    /**
     * In auto mode the requested id is ignored and the automatic pick is synced again instead.
     */
    override fun setSelectedVideoQuality(id: String?) {
        if (pausedByHost) {
            syncQuality()
            return
        }
        applyTrackSelection(id)
    }

    /**
     * No change returns early; clearing lastQualityId forces the next sync to apply, and turning
     * auto off clears the video override.
     */
    override fun setAutoQualityEnabled(enabled: Boolean) {
        if (pausedByHost == enabled) return
        pausedByHost = enabled
        lastQualityId = null
        if (enabled) {
            syncQuality()
            return
        }
        applyTrackSelection(null)
    }

    override fun setPlaybackSpeedClamped(speed: Float) {
        // e.g. 4.0 becomes 3.0 and 0.25 becomes 0.5.
        val clamped = speed.coerceIn(0.5f, 3.0f)
        logCommandEvent("command_speed", "speed" to clamped)
        player.setPlaybackSpeed(clamped)
    }

    override fun adjustPlaybackSpeed(speed: Float) {
        // Bounds 0.485 to 3.09, e.g. 3.5 becomes 3.09; the event is logged under the same name as
        // setPlaybackSpeedClamped.
        val clamped = speed.coerceIn(0.485f, 3.09f)
        logCommandEvent("command_speed", "speed" to clamped)
        player.setPlaybackSpeed(clamped)
    }

    /**
     * e.g. 1.4 becomes 1.0; at 0 the second argument turns audio focus handling off.
     */
    override fun setVolumeClamped(volume: Float) {
        val clamped = volume.coerceIn(0f, 1f)
        player.volume = clamped
        // Audio focus is requested only while audible.
        player.setAudioAttributes(getPlaybackAttributes(), clamped > 0f)
    }

    /**
     * The flag goes up before the seek call so isBufferingPostSeek is true for the whole seek;
     * negative targets become 0.
     */
    override fun seekTo(positionMs: Long) {
        val clamped = positionMs.coerceAtLeast(0L)
        seeking = true
        logEvent("command_seek", "from_ms" to currentPosition, "to_ms" to clamped)
        player.seekTo(clamped)
    }

    /**
     * Syncs first so time up to the command is credited to the current state and a perf check can
     * run.
     */
    override fun play() {
        syncPlaybackState()
        logEvent("command_play", "position_ms" to currentPosition)
        player.play()
    }

    /**
     * Same order as play: credit time, log the position, then pause.
     */
    override fun pause() {
        syncPlaybackState()
        logEvent("command_pause", "position_ms" to currentPosition)
        player.pause()
    }

    /**
     * Order matters: playlists are registered before the item is built, per-source state is
     * cleared after syncPlaybackState credits time to the old source, and effects are applied
     * before prepare so the first frame already goes through the chosen chain.
     */
    override fun setSource(
        sourceUrl: String,
        startPositionMs: Long,
        mediaType: PlaybackMediaType?,
        startPaused: Boolean,
        inlinedMasterPlaylist: String?,
        inlinedVariantPlaylists: Map<String, String>,
    ) {
        val isHls = mediaType == PlaybackMediaType.Hls
        // Non-HLS sources pass no master and an empty variant map for this URL.
        inlinedPlaylists.update(
            sourceUrl,
            if (isHls) inlinedMasterPlaylist else null,
            if (isHls) inlinedVariantPlaylists else emptyMap(),
        )
        (viewRef?.get() as? EnhancementPlayerView)?.clearHeldFrame()
        // Clears sampler, first-frame flag and held frame so nothing from the previous source
        // leaks into the new one.
        transferRateSampler.reset()
        firstFrameRendered = false
        syncPlaybackState()
        hdrBypassed = false
        inputSize = null
        frameRate = null
        sourceAspectRatio = 0f
        pushViewSettings()
        anime4kFastBypassed = false
        diagnostics.recordHdr(false)
        // Per-source diagnostics are reset after the HDR flag is written, and before the
        // generation bump so new events carry the new number.
        diagnostics.resetForSource()
        // Every event logged after this point carries the new source_gen.
        sourceGeneration += 1
        lastQualityId = null
        sourceDescription = describeSource(sourceUrl, mediaType)
        Log.d("XfdmPlayer", "setSource type=$mediaType source=$sourceDescription start=$startPositionMs")
        logEvent(
            "set_source",
            "source_mode" to sourceMode,
            "media_type" to mediaType?.name?.lowercase(Locale.ROOT),
            "source_scheme" to sourceScheme(sourceUrl),
            "requested_start_ms" to startPositionMs,
            "start_paused" to startPaused,
            "inlined_master" to (inlinedMasterPlaylist != null && isHls),
            "inlined_variants" to if (isHls) inlinedVariantPlaylists.size else 0,
        )
        // On the first source sourceLoaded is still false when pipelineActionFor sees it; later
        // sources call with true, and any player rebuild here happens before the new item is set
        // on it.
        applyVideoEffects(VideoEnhancementApplyMode.Initial, VideoEnhancementApplyReason.Source)
        val builder = MediaItem.Builder().setUri(sourceUrl)
        // Without a type no MIME type is set, and the media source factory infers the format from
        // the URI.
        when (mediaType) {
            PlaybackMediaType.Hls -> builder.setMimeType("application/x-mpegURL")
            PlaybackMediaType.Mp4 -> builder.setMimeType("video/mp4")
            null -> Unit
        }
        player.setMediaItem(builder.build())
        // Set before prepare so playback starts on its own unless startPaused.
        player.playWhenReady = !startPaused
        // Hooks hear onPrepare before prepare runs, so load events for this source follow it.
        qoeHooks.onPrepare()
        player.prepare()
        sourceLoaded = true
        // Start 0 needs no seek; this calls player.seekTo directly, so the seeking flag stays
        // false for the initial position.
        if (startPositionMs > 0L) {
            player.seekTo(startPositionMs)
        }
    }

    /**
     * Set semantics make a duplicate add or an unknown remove a no-op on the player.
     */
    fun addExternalListener(listener: Player.Listener) {
        if (externalListeners.add(listener)) player.addListener(listener)
    }

    fun removeExternalListener(listener: Player.Listener) {
        if (externalListeners.remove(listener)) player.removeListener(listener)
    }

    /**
     * Repeating the current mode does nothing; otherwise the attached view gets the new mode.
     */
    override fun setAspectMode(mode: PlayerVideoAspectMode) {
        if (aspectMode == mode) return
        aspectMode = mode
        pushViewSettings()
    }

    /**
     * Called by applyVideoEffects after each pipeline change; the view's letterbox flag follows
     * it.
     */
    fun setVideoSinkActive(active: Boolean) {
        videoSink = active
        pushViewSettings()
    }

    /** Pushes aspect and letterbox settings to an attached [EnhancementPlayerView]. */
    private fun pushViewSettings() {
        // No-op for plain PlayerViews or a cleared reference; the values are pushed again on the
        // next attachView.
        val view = viewRef?.get() as? EnhancementPlayerView ?: return
        view.videoAspectMode = aspectMode
        view.sourceAspectRatio = sourceAspectRatio
        view.effectsLetterboxFrame = videoSink
    }

    /**
     * Also used by rebuildPlayer to move the view onto a new player; the hold predicate reads live
     * fields, so it follows later changes without being set again.
     */
    fun attachView(playerView: PlayerView) {
        viewRef = WeakReference(playerView)
        (playerView as? EnhancementPlayerView)?.shouldHoldPausedFrame = {
            videoSink && !player.isPlaying && sourceLoaded && !released
        }
        playerView.player = player
        playerView.useController = false
        // Only the enhancement view gets aspect settings and a frame hold.
        if (playerView is EnhancementPlayerView) {
            pushViewSettings()
            playerView.startHold()
        } else {
            // RESIZE_MODE_FIT for plain PlayerViews.
            playerView.resizeMode = 0
        }
    }

    /**
     * Turns surface-size changes into viewport reapplies: computeRecreateDelay decides from the
     * last applied viewport and apply time; null means no reapply unless the view holds a frame,
     * which uses 500 ms, 0 reapplies now, and other values post pendingTick that long.
     */
    fun onOutputSizeChanged(widthPx: Int, heightPx: Int) {
        if (widthPx <= 0 || heightPx <= 0 || released) return
        val next = Viewport(width = widthPx, height = heightPx)
        if (next == viewport) return
        viewport = next
        diagnostics.recordViewport(viewportToPair(next))
        // Any queued tick is dropped so only the newest size gets applied.
        mainHandler.removeCallbacks(pendingTick)
        // The viewport is still recorded while inactive or before a source, so the next apply uses
        // it.
        if (!sourceLoaded || !isEnhancementActive()) return
        val delay = computeRecreateDelay(appliedViewport, next, lastApplyElapsed)
        val effectiveDelay = when {
            delay != null -> delay
            (viewRef?.get() as? EnhancementPlayerView)?.hasHeldFrame == true -> 500L
            else -> return
        }
        if (effectiveDelay == 0L) reapplyEnhancement(VideoEnhancementApplyReason.Viewport)
        else mainHandler.postDelayed(pendingTick, effectiveDelay)
    }

    /**
     * Only the counter decrement is guarded by released; logging, bandwidth recording and
     * player.release run on each call.
     */
    override fun release() {
        (viewRef?.get() as? EnhancementPlayerView)?.clearHeldFrame()
        syncPlaybackState()
        // Final A/B stats are logged before release so they include time up to now.
        logStatsEvent("enhance_ab_summary")
        if (!released) {
            ACTIVE_ENGINE_COUNT.decrementAndGet()
        }
        released = true
        transferRateSampler.reset()
        mainHandler.removeCallbacks(pendingTick)
        logEvent(
            "engine_release",
            "position_ms" to currentPosition,
            "duration_ms" to duration,
            "buffered_ms" to bufferedPosition,
            "is_playing" to isPlaying,
        )
        // Saves this player's estimate and byte count to the shared memory before release, so the
        // next engine's meter starts from it.
        recordBandwidth()
        player.release()
    }

    /**
     * Every error is logged and sent to qoeHooks; outside direct mode, classifyProblem then
     * decides between skipping, a breadcrumb, or a warning or error report.
     */
    fun onPlayerError(error: Throwable) {
        Log.e("XfdmPlayer", "playback error source=$sourceDescription type=${error.javaClass.simpleName}")
        val playbackError = error as? PlaybackException
        qoeHooks.onError(playbackError?.errorCodeName, error.httpStatusCode(), error)
        PlaybackTraceLogger.error(
            playbackTraceSessionId,
            "player_error",
            error,
            *withSessionFields(
                "source_mode" to sourceMode,
                "position_ms" to currentPosition,
                "duration_ms" to duration,
                "buffered_ms" to bufferedPosition,
                "error_code" to playbackError?.errorCode,
                "cause_type" to error.cause?.javaClass?.simpleName,
            ),
        )
        // Direct sources are only logged, never reported.
        if (sourceMode == "direct") return
        // The released flag is passed in so classifyProblem can treat errors after release
        // differently.
        val disposition = classifyProblem(error, released)
        if (disposition == PlaybackProblemDisposition.Skip) return
        val problemContext = ProblemContext.of(
            ProblemContextKey.SourceMode to sourceMode,
            ProblemContextKey.ErrorType to error.javaClass.simpleName,
            ProblemContextKey.ErrorCode to playbackError?.errorCode,
            ProblemContextKey.HttpStatus to error.httpStatusCode(),
            ProblemContextKey.CauseType to error.cause?.javaClass?.simpleName,
            ProblemContextKey.PositionBucket to durationBucket(currentPosition),
            ProblemContextKey.DurationBucket to durationBucket(duration),
            ProblemContextKey.BufferedBucket to durationBucket(bufferedPosition),
        )
        // Offline cache-only playback reports under its own feature; every other mode counts as
        // online playback.
        val feature = if (sourceMode == "offline_cache_only") ProblemFeature.OfflinePlayback else ProblemFeature.Playback
        // Breadcrumb dispositions are recorded as expected network failures and not raised as
        // problems.
        if (disposition == PlaybackProblemDisposition.Breadcrumb) {
            problemReporter.addBreadcrumb(
                ProblemBreadcrumb(feature, ProblemOperation.PreparePlayer, "expected_network", problemContext),
            )
            return
        }
        problemReporter.report(
            AppProblem(
                feature,
                ProblemOperation.PreparePlayer,
                ProblemCode.PlayerFailed,
                if (disposition == PlaybackProblemDisposition.Warning) ProblemSeverity.Warning else ProblemSeverity.Error,
                ProblemRecovery.TerminalFailure,
                problemContext,
            ),
            error,
        )
    }

    /** Handles an effect pipeline failure by bypassing or degrading enhancement; returns true when handled. */
    fun tryRecoverEnhancementError(error: PlaybackException): Boolean {
        // Returns false, leaving the error to the caller, when enhancement is off or
        // isNetworkPlaybackException rejects the error.
        if (!isEnhancementActive() || !isNetworkPlaybackException(error)) return false
        val state = resolveEffectState()
        // A reapply is already queued, so this error is counted as handled without recording a
        // second degrade for the same failure.
        if (applyPending) {
            logErrorEvent("enhance_recovery_coalesced", "path" to statusName(state.status))
            return true
        }
        // Unavailable means no enhancement path is left to bypass or degrade.
        if (state.status == VideoEnhancementStatus.Unavailable) return false
        // Credits time to the failing path before flags change its status.
        syncPlaybackState()
        // Checks run in a fixed order: Restore HDR bypass, Fast ineligibility, Fast failure,
        // Restore failure, CAS HDR, and only then the generic degrade step; each flag change shows
        // up in the next resolved plan.
        if (hasCause(error, Anime4kRestoreHdrUnsupportedException::class.java)) {
            hdrBypassed = true
            diagnostics.recordHdr(true)
            val next = resolveEffectState()
            diagnostics.recordActiveState(isEnhancementActive(), next.status)
            logErrorEvent(
                "enhance_anime4k_restore_bypassed",
                "from" to statusName(state.status),
                "to" to statusName(next.status),
                "reason" to "hdr",
            )
            scheduleApply(VideoEnhancementApplyReason.Source)
            return true
        }
        if (hasCause(error, Anime4kFastIneligibleException::class.java)) {
            // An HDR reason sets the shared HDR bypass; any other reason, or a missing one,
            // bypasses only Anime4K Fast for this source.
            val ineligible = findCause(error, Anime4kFastIneligibleException::class.java) as Anime4kFastIneligibleException?
            if (ineligible?.reason == Anime4kFastIneligibleReason.Hdr) {
                hdrBypassed = true
                diagnostics.recordHdr(true)
            } else {
                anime4kFastBypassed = true
            }
            val next = resolveEffectState()
            diagnostics.recordActiveState(isEnhancementActive(), next.status)
            logErrorEvent(
                "enhance_anime4k_bypassed",
                "from" to statusName(state.status),
                "to" to statusName(next.status),
                "reason" to ineligible?.reason?.name,
            )
            scheduleApply(VideoEnhancementApplyReason.Source)
            return true
        }
        // Fast failures are recorded against the graph variant in use, so UpscaleM and the plain
        // Fast graph are marked failed separately.
        if (state.useAnime4kFast) {
            val degradeReason = if (state.anime4kFastGraphVariant == Anime4kFastGraphVariant.UpscaleM) {
                failureState.recordAnime4kUpscaleMFailure()
                "anime4k_upscale_m_failure"
            } else {
                failureState.recordAnime4kFastFailure()
                "anime4k_fast_failure"
            }
            logPipelineError(error)
            val next = resolveEffectState().status
            diagnostics.recordDegrade(next)
            logErrorEvent(
                "enhance_degrade",
                "from" to statusName(state.status),
                "to" to statusName(next),
                "reason" to degradeReason,
            )
            scheduleApply(VideoEnhancementApplyReason.Degrade)
            return true
        }
        // Reached only when the plan did not use Fast, so a Restore failure is recorded by itself.
        if (state.useAnime4kRestore) {
            failureState.recordAnime4kRestoreFailure()
            logPipelineError(error)
            val next = resolveEffectState().status
            diagnostics.recordDegrade(next)
            logErrorEvent(
                "enhance_degrade",
                "from" to statusName(state.status),
                "to" to statusName(next),
                "reason" to "anime4k_restore_failure",
            )
            scheduleApply(VideoEnhancementApplyReason.Degrade)
            return true
        }
        // CAS rejecting HDR sets the same HDR bypass and diagnostics flag as the Anime4K HDR
        // cases.
        if (hasCause(error, CasHdrUnsupportedException::class.java)) {
            hdrBypassed = true
            diagnostics.recordHdr(true)
            val next = resolveEffectState().status
            diagnostics.recordActiveState(isEnhancementActive(), next)
            logErrorEvent(
                "enhance_hdr_cas_skipped",
                "from" to statusName(state.status),
                "to" to statusName(next),
            )
            scheduleApply(VideoEnhancementApplyReason.Source)
            return true
        }
        // Generic step: failureState.degrade returns null when no lower level exists, and the
        // error is then left unhandled; only this branch also reports an app problem.
        val attempt = failureState.degrade() ?: return false
        logPipelineError(error)
        val next = resolveEffectState().status
        problemReporter.report(
            AppProblem(
                ProblemFeature.Playback,
                ProblemOperation.EnhanceVideo,
                ProblemCode.EnhancementDegraded,
                ProblemSeverity.Warning,
                ProblemRecovery.Degraded,
                ProblemContext.of(
                    ProblemContextKey.EnhancementPath to next.name,
                    ProblemContextKey.ErrorCode to error.errorCode,
                ),
            ),
            error,
        )
        diagnostics.recordDegrade(next)
        logErrorEvent(
            "enhance_degrade",
            "from" to statusName(state.status),
            "to" to statusName(next),
            "attempt_from" to attempt.from,
            "attempt_to" to attempt.to,
        )
        scheduleApply(VideoEnhancementApplyReason.Degrade)
        return true
    }

    /**
     * Samples memory class, total RAM and the low-RAM flags at call time, so each apply sees
     * current memory pressure.
     */
    private fun readMemoryInfo(): Anime4kTextureBudgetProfile {
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryProfile(
            activityManager.memoryClass,
            memoryInfo.totalMem,
            activityManager.isLowRamDevice,
            memoryInfo.lowMemory,
        )
    }

    /**
     * Builds a player whose meter starts from the shared bandwidth estimate, whose sources use the
     * counting factory, whose load-error policy sees whether a frame has rendered, and whose load
     * control depends on the source mode; writes bandwidthMeter, transferBytesAtStart and
     * loadAllocator.
     */
    private fun createPlayer(): ExoPlayer {
        val meter = DefaultBandwidthMeter.Builder(context)
            .setInitialBitrateEstimate(DEFAULT_BANDWIDTH_MEMORY.estimateBitrate())
            .build()
        bandwidthMeter = meter
        transferBytesAtStart = networkTransfers.totalBytes
        // The true flag lets ExoPlayer handle audio focus from the start.
        val builder = ExoPlayer.Builder(context, EnhancementRenderersFactory(context))
            .setAudioAttributes(getPlaybackAttributes(), true)
            .setBandwidthMeter(meter)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(countingFactory)
                    .setLoadErrorHandlingPolicy(PlaybackLoadErrorPolicy { firstFrameRendered }),
            )
        // Only the routed and offline source modes constrain buffering; other modes keep ExoPlayer defaults.
        val allocator = LoadControlFactory.createAllocator()
        // Routed and offline modes get a custom load control over a shared allocator; other modes
        // keep ExoPlayer defaults.
        val control = when (sourceMode) {
            "online_routed" -> LoadControlFactory.createLoadControl(activityManager.memoryClass, allocator)
            "offline_cache_only" -> LoadControlFactory.createHighMemoryLoadControl(activityManager.memoryClass, allocator)
            else -> null
        }
        // The allocator is exposed only when a custom load control uses it.
        loadAllocator = if (control == null) null else allocator
        if (control != null) builder.setLoadControl(control)
        return builder.build().apply {
            // New players start paused and already carry the seek listener, so rebuildPlayer does
            // not add it again.
            playWhenReady = false
            addListener(seekStateListener)
        }
    }

    /**
     * Drops any pending viewport tick and posts one main-thread apply; applyPending stays true
     * until that block finishes, even if it throws, and the guards are checked again when it runs.
     */
    private fun scheduleApply(reason: VideoEnhancementApplyReason) {
        mainHandler.removeCallbacks(pendingTick)
        applyPending = true
        mainHandler.post {
            try {
                if (!released && sourceLoaded && isEnhancementActive()) {
                    reapplyEnhancement(reason)
                }
            } finally {
                applyPending = false
            }
        }
    }

    /**
     * Chooses between an in-place effect change and a full reload; Skip only re-resolves effects,
     * an in-place Apply needs isViewportChangeOnly, and everything else reloads the current item
     * at its position.
     */
    private fun reapplyEnhancement(reason: VideoEnhancementApplyReason) {
        if (!sourceLoaded || released) return
        // Same decision as in applyVideoEffects, taken here to choose between the in-place and
        // reload paths.
        val action = pipelineActionFor(resolveEffectState().needsEnhancement(), videoSink, sourceLoaded)
        if (action == VideoEffectsPipelineAction.Skip) {
            applyVideoEffects(VideoEnhancementApplyMode.Dynamic, reason)
            return
        }
        if (action == VideoEffectsPipelineAction.Apply && isViewportChangeOnly(reason, hdrSupported)) {
            val itemPosition = currentPosition
            val wasPlaying = player.isPlaying
            // isViewportOrUserApply decides from the reason and playing state whether the view is
            // re-bound before the new chain is set.
            if (isViewportOrUserApply(reason, player.isPlaying)) reattachView()
            applyVideoEffects(VideoEnhancementApplyMode.Dynamic, reason)
            // While paused, the view shows and holds a frame, and nudgeSeek gets the position
            // saved before the apply along with player::seekTo.
            if (!wasPlaying) {
                (viewRef?.get() as? EnhancementPlayerView)?.apply {
                    showHeldFrame()
                    startHold()
                }
                nudgeSeek(itemPosition, player::seekTo)
            }
        } else {
            // Without a current item there is nothing to reload, so effects are only re-resolved.
            val item = player.currentMediaItem ?: run {
                applyVideoEffects(VideoEnhancementApplyMode.Dynamic, reason)
                return
            }
            val position = currentPosition
            val playWhenReady = player.playWhenReady
            (viewRef?.get() as? EnhancementPlayerView)?.apply {
                    showHeldFrame()
                    startHold()
                }
            // The lambdas read the player field when called, so they reach the new instance if
            // applyVideoEffects rebuilds the player between stop and prepare; the Reprepare apply
            // runs between stopping and preparing.
            reloadPlayback(
                position,
                playWhenReady,
                { player.playWhenReady = false },
                { applyVideoEffects(VideoEnhancementApplyMode.Reprepare, reason) },
                { seekPosition: Long? ->
                    if (seekPosition == null) player.setMediaItem(item) else player.setMediaItem(item, seekPosition)
                },
                { player.prepare() },
                { play: Boolean -> player.playWhenReady = play },
            )
        }
    }

    /**
     * Releases the current player and swaps in a fresh one, carrying over speed, volume, track selection,
     * listeners and the attached view.
     */
    private fun rebuildPlayer() {
        // Speed, volume and track parameters are read before the old player is released.
        val old = player
        val speed = old.playbackParameters.speed
        val volume = old.volume
        val params = old.trackSelectionParameters
        // Bandwidth is recorded while the old meter still holds its estimate; createPlayer then
        // starts a new meter and a new byte baseline.
        recordBandwidth()
        // All listeners come off first so the released player cannot call back into this engine.
        old.removeAnalyticsListener(enhancementAnalyticsListener)
        old.removeAnalyticsListener(qoeAnalyticsListener)
        old.removeListener(seekStateListener)
        for (listener in externalListeners) {
            old.removeListener(listener)
        }
        // The listener that would clear the flag left with the old player, so it is cleared here.
        seeking = false
        old.release()
        // createPlayer has already re-added seekStateListener and reset the allocator and meter
        // fields.
        player = createPlayer()
        player.addAnalyticsListener(enhancementAnalyticsListener)
        player.addAnalyticsListener(qoeAnalyticsListener)
        player.setPlaybackSpeed(speed)
        player.volume = volume
        // Audio focus follows the same audible rule as setVolumeClamped.
        player.setAudioAttributes(getPlaybackAttributes(), volume > 0f)
        player.trackSelectionParameters = params
        val current = player
        for (listener in externalListeners) {
            current.addListener(listener)
        }
        // Keeping content across the player reset leaves the last frame on screen while attachView
        // binds the new player; the flag is turned off again even if attachView throws.
        viewRef?.get()?.let { view ->
            view.setKeepContentOnPlayerReset(true)
            try {
                attachView(view)
            } finally {
                view.setKeepContentOnPlayerReset(false)
            }
        }
    }

    /**
     * Does nothing when the view is gone or is already bound to a different player.
     */
    fun reattachView() {
        val view = viewRef?.get() ?: return
        if (view.player !== player) return
        // Only clears and re-sets the player connection, keeping the last frame on screen.
        view.setKeepContentOnPlayerReset(true)
        try {
            view.player = null
            view.player = player
        } finally {
            view.setKeepContentOnPlayerReset(false)
        }
    }

    /**
     * Retries until one plan applies: each failure sets a bypass flag or records a failure, which
     * lowers the next resolved plan; it exits on success, when enhancement is off, or when
     * failureState.degrade has no lower level. The memory budget is read once, before the loop.
     */
    private fun applyVideoEffects(
        mode: VideoEnhancementApplyMode,
        reason: VideoEnhancementApplyReason,
    ): VideoEnhancementPlan {
        memoryBudget = readMemoryInfo()
        while (true) {
            val state = resolveEffectState()
            // Apply keeps the current player; RecreateArmed rebuilds it with the new chain,
            // RecreateUnarmed rebuilds it without effects.
            val action = pipelineActionFor(state.needsEnhancement(), videoSink, sourceLoaded)
            try {
                when (action) {
                    VideoEffectsPipelineAction.Skip -> Unit
                    VideoEffectsPipelineAction.Apply -> {
                        player.setVideoEffects(toEffects(state))
                        setVideoSinkActive(true)
                    }
                    VideoEffectsPipelineAction.RecreateArmed -> {
                        rebuildPlayer()
                        player.setVideoEffects(toEffects(state))
                        setVideoSinkActive(true)
                    }
                    VideoEffectsPipelineAction.RecreateUnarmed -> {
                        rebuildPlayer()
                        setVideoSinkActive(false)
                    }
                }
                // The bookkeeping below runs only on success, so the applied viewport and warm-up
                // window always refer to a chain that was set.
                appliedViewport = state.viewport
                val now = SystemClock.elapsedRealtime()
                lastApplyElapsed = now
                // 3000 ms warm-up; the same value is logged as sample_warmup_ms.
                graceUntilMs = now + 3_000L
                lastTickElapsed = now
                diagnostics.recordApply(
                    mode,
                    reason,
                    state.status,
                    state.viewport?.let { viewportToPair(it) },
                    inputSize,
                    state.anime4kFastGraphVariant == Anime4kFastGraphVariant.UpscaleM,
                    kernelName(state.viewportResampleKernel),
                )
                diagnostics.recordTextureBytes(
                    state.anime4kEstimatedTextureBytes,
                    if (state.useAnime4kFast) null else 0L,
                )
                logEvent(
                    "enhance_apply",
                    "mode" to applyModeName(mode),
                    "reason" to applyReasonName(reason),
                    "path" to statusName(state.status),
                    "pipeline" to action.name.lowercase(Locale.ROOT),
                    "video_sink" to videoSink,
                    "viewport" to state.viewport,
                    "anime4k_bypass" to state.anime4kBypassReason?.name,
                    "anime4k_graph" to state.anime4kFastGraphVariant.variantToKey(),
                    "tail" to kernelName(state.viewportResampleKernel),
                    "anime4k_memory_tier" to memoryBudget.tier.name,
                    "memory_class_mib" to memoryBudget.memoryClassMib,
                    "low_ram_device" to memoryBudget.lowRamDevice,
                    "system_low_memory" to memoryBudget.systemLowMemory,
                    "anime4k_restore_budget_bytes" to memoryBudget.anime4kRestoreBudgetBytes,
                    "anime4k_fast_budget_bytes" to memoryBudget.anime4kFastBudgetBytes,
                    "anime4k_texture_estimated_bytes" to state.anime4kEstimatedTextureBytes,
                    "sample_warmup_ms" to 3_000L,
                )
                return state
            } catch (t: RuntimeException) {
                logPipelineError(t)
                // With enhancement off there is nothing to degrade, so the attempted plan is
                // returned.
                if (!isEnhancementActive()) return state
                if (hasCause(t, Anime4kRestoreHdrUnsupportedException::class.java)) {
                    hdrBypassed = true
                    diagnostics.recordHdr(true)
                    logErrorEvent(
                        "enhance_anime4k_restore_bypassed",
                        "from" to statusName(state.status),
                        "to" to statusName(resolveEffectState().status),
                        "reason" to "hdr",
                    )
                    // continue resolves the plan again with the new HDR flag.
                    continue
                }
                if (state.useAnime4kFast) {
                    // A Fast ineligibility cause is a bypass, not a failure, so it sets a flag and
                    // retries without recording a degrade.
                    val cause = findCause(t, Anime4kFastIneligibleException::class.java) as Anime4kFastIneligibleException?
                    if (cause != null) {
                        if (cause.reason == Anime4kFastIneligibleReason.Hdr) {
                            hdrBypassed = true
                            diagnostics.recordHdr(true)
                        } else {
                            anime4kFastBypassed = true
                        }
                        logErrorEvent(
                            "enhance_anime4k_bypassed",
                            "from" to statusName(state.status),
                            "to" to statusName(resolveEffectState().status),
                            "reason" to cause.reason.name,
                        )
                        continue
                    }
                    // Setup failures are recorded against the variant in use, like runtime
                    // failures in tryRecoverEnhancementError.
                    if (state.anime4kFastGraphVariant == Anime4kFastGraphVariant.UpscaleM) {
                        failureState.recordAnime4kUpscaleMFailure()
                        val next = resolveEffectState().status
                        diagnostics.recordDegrade(next)
                        logErrorEvent(
                            "enhance_degrade",
                            "from" to statusName(state.status),
                            "to" to statusName(next),
                            "reason" to "anime4k_upscale_m_setup_failure",
                        )
                    } else {
                        failureState.recordAnime4kFastFailure()
                        val next = resolveEffectState().status
                        diagnostics.recordDegrade(next)
                        logErrorEvent(
                            "enhance_degrade",
                            "from" to statusName(state.status),
                            "to" to statusName(next),
                            "reason" to "anime4k_fast_setup_failure",
                        )
                    }
                    continue
                }
                // Reached only when the plan did not use Fast.
                if (state.useAnime4kRestore) {
                    failureState.recordAnime4kRestoreFailure()
                    val next = resolveEffectState().status
                    diagnostics.recordDegrade(next)
                    logErrorEvent(
                        "enhance_degrade",
                        "from" to statusName(state.status),
                        "to" to statusName(next),
                        "reason" to "anime4k_restore_setup_failure",
                    )
                    continue
                }
                // No lower level is left: return the failed plan rather than loop forever.
                val attempt = failureState.degrade() ?: return state
                val next = resolveEffectState().status
                diagnostics.recordDegrade(next)
                logErrorEvent(
                    "enhance_degrade",
                    "from" to statusName(state.status),
                    "to" to statusName(next),
                    "attempt_from" to attempt.from,
                    "attempt_to" to attempt.to,
                )
            }
        }
    }

    /**
     * Called from syncPlaybackState; picks the next performance rung only while playing with an
     * Anime4K sampler, and only when shouldDowngrade finds the cadence too slow for frameRate.
     */
    private fun checkPerfFallback() {
        if (released || applyPending || !isEnhancementActive()) return
        if (!player.isPlaying) return
        val state = resolveEffectState()
        // A null candidate means no lower rung exists for this status and variant.
        val candidate = selectPerfFallback(state.status, state.anime4kFastGraphVariant, perfFallback) ?: return
        val sampler = frameCadenceSampler ?: return
        val sample = sampler.snapshot()
        if (!shouldDowngrade(sample, frameRate)) return
        // With the debug switch on, the downgrade becomes a single log line per chain.
        if (debugOverrides.disablePerfFallback.value) {
            if (!perfDegradeSuppressed) {
                perfDegradeSuppressed = true
                logErrorEvent(
                    "enhance_perf_degrade_suppressed",
                    "from" to statusName(state.status),
                    "rung" to candidate.name.lowercase(Locale.ROOT),
                    "frame_cadence_ms" to "%.1f".format(Locale.US, sample.ewmaNanos / 1_000_000.0),
                    "frame_cadence_samples" to sample.samples,
                    "frame_rate" to frameRate,
                )
            }
            return
        }
        // The rung stays for the engine's lifetime; resolveEffectState uses it unless a debug
        // override forces another.
        perfFallback = candidate
        val resolved = resolveEffectState().status
        diagnostics.recordDegrade(resolved)
        logErrorEvent(
            "enhance_perf_degrade",
            "from" to statusName(state.status),
            "to" to statusName(resolved),
            "rung" to candidate.name.lowercase(Locale.ROOT),
            "frame_cadence_ms" to "%.1f".format(Locale.US, sample.ewmaNanos / 1_000_000.0),
            "frame_cadence_samples" to sample.samples,
            "frame_rate" to frameRate,
        )
        scheduleApply(VideoEnhancementApplyReason.Degrade)
    }

    /** Builds the Media3 effect chain for the resolved enhancement state. */
    private fun toEffects(state: VideoEnhancementPlan): List<Effect> {
        // Each call bumps the generation, so texture callbacks from earlier chains stop writing
        // diagnostics.
        effectGeneration++
        val generation = effectGeneration

        // One sampler per chain, fed by the Fast or Restore effect; a chain without Anime4K drops
        // the sampler, which turns off perf fallback.
        val frameQueuedListener: ((Long) -> Unit)? =
            if (state.useAnime4kFast || state.useAnime4kRestore) {
                val sampler = FrameCostTracker()
                frameCadenceSampler = sampler
                perfDegradeSuppressed = false
                FrameQueuedListener(sampler)
            } else {
                frameCadenceSampler = null
                null
            }

        // Chain order: Anime4K first, then the viewport resample, then CAS sharpening last.
        return buildList<Effect> {
            if (state.useAnime4kFast) {
                add(
                    Anime4kFastEffect(
                        memoryBudget.anime4kFastBudgetBytes,
                        state.viewport,
                        state.anime4kFastGraphVariant,
                        { allocatedBytes: Long ->
                            if (generation == effectGeneration) {
                                diagnostics.recordTextureBytes(state.anime4kEstimatedTextureBytes, allocatedBytes)
                            }
                        },
                        frameQueuedListener = frameQueuedListener,
                    ),
                )
            } else if (state.useAnime4kRestore) {
                add(
                    Anime4kRestoreMEffect(
                        memoryBudget.anime4kRestoreBudgetBytes,
                        true,
                        frameQueuedListener = frameQueuedListener,
                    ),
                )
            }
            val target = state.viewport
            // Resampling needs a target viewport; without one it is left out.
            if (state.useLanczos && target != null) {
                when (state.viewportResampleKernel) {
                    ViewportResampleKernel.Bilinear -> add(
                        ViewportBilinearEffect(target.width, target.height),
                    )
                    ViewportResampleKernel.LanczosSeparable -> add(
                        LanczosResample.scaleToFit(target.width, target.height),
                    )
                    ViewportResampleKernel.LanczosSharp -> add(
                        ViewportLanczosSharpEffect(target.width, target.height),
                    )
                }
            }
            if (state.useCas) {
                add(CasSharpenEffect(0.3f))
            }
        }
    }

    /**
     * Ids are "groupIndex:trackIndex" counted over video groups only, which applyTrackSelection
     * parses back; unsupported or unlabeled tracks are skipped, and only the first track per label
     * is kept.
     */
    override fun getAvailableVideoQualities(): List<VideoQualityOption> {
        val auto = VideoQualityOption("auto", "\u81ea\u52a8", true)
        val selectable = buildList {
            val seenLabels = mutableSetOf<String>()
            player.currentTracks.groups
                .filter { it.type == C.TRACK_TYPE_VIDEO }
                .forEachIndexed { groupIndex, group ->
                    for (trackIndex in 0 until group.length) {
                        if (!group.isTrackSupported(trackIndex)) continue
                        val format = group.getTrackFormat(trackIndex)
                        val label = formatDescription(format) ?: continue
                        if (seenLabels.add(label)) add(VideoQualityOption("$groupIndex:$trackIndex", label))
                    }
                }
        }
        // With fewer than two distinct labels there is nothing to choose, so only the auto entry
        // is returned.
        if (selectable.size < 2) return listOf(auto)
        // Highest first by the labels' numbers (the nested comparator orders by strings: "90P" before "1080P").
        return listOf(auto) + selectable.sortedWith(com.obnetor.xfdm.core.media.player.DescendingTimeComparator())
    }

    /**
     * The same id as last time is not applied again, since applying a selection can lead to
     * another onTracksChanged.
     */
    private fun syncQuality() {
        val id = autoSelectedQualityId(getAvailableVideoQualities())
        if (id == null || id == lastQualityId) return
        lastQualityId = id
        applyTrackSelection(id)
    }

    /**
     * Null or "auto" clears the video override; e.g. "1:2" overrides the second video group to its
     * track 2, and malformed ids or a missing group return after logging without changing
     * anything.
     */
    private fun applyTrackSelection(id: String?) {
        logEvent("command_quality", "quality_id" to (id ?: "auto"))
        val builder = player.trackSelectionParameters.buildUpon()
        if (id != null && id != "auto") {
            // mapNotNull drops non-numeric parts, so "1:x" yields one part and is rejected.
            val parts = id.split(":").mapNotNull { it.toIntOrNull() }
            if (parts.size != 2) return
            val (groupIndex, trackIndex) = parts
            val group = player.currentTracks.groups
                .filter { it.type == C.TRACK_TYPE_VIDEO }
                .getOrNull(groupIndex) ?: return
            builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex)))
        } else {
            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        }
        player.trackSelectionParameters = builder.build()
    }

    /**
     * Reads current fields into VideoEnhancementPlanner; debug overrides beat the measured perf
     * rung in the order shown, and a forced bilinear kernel replaces the resample kernel only when
     * resampling is on.
     */
    private fun resolveEffectState(): VideoEnhancementPlan {
        val input = inputSize
        val state = VideoEnhancementPlanner.plan(
            enhancementMode,
            failureState.degradeLevel,
            viewport,
            hdrBypassed,
            true,
            input?.let { Anime4kFastInput(it.width, it.height, frameRate) },
            memoryBudget.anime4kFastBudgetBytes,
            memoryBudget.anime4kRestoreBudgetBytes,
            anime4kFastBypassed,
            failureState.anime4kFastFailed,
            failureState.anime4kUpscaleMFailed,
            failureState.anime4kRestoreFailed,
            when {
                debugOverrides.forceAnime4kFast.value -> Anime4kPerfFallback.Fast
                debugOverrides.forceAnime4kUpscaleM.value -> Anime4kPerfFallback.UpscaleM
                debugOverrides.disablePerfFallback.value -> Anime4kPerfFallback.None
                else -> perfFallback
            },
        )
        if (state.useLanczos && debugOverrides.forceBilinearResample.value) {
            return state.copy(viewportResampleKernel = ViewportResampleKernel.Bilinear)
        }
        return state
    }

    private fun isEnhancementActive(): Boolean = enhancementMode != PlayerVideoEnhancementMode.Off

    /**
     * Credits playback time since the last tick to the current path; computeRemainingWindow gets
     * the previous tick, now, the warm-up end and a 5000 ms cap, and time counts only while
     * playing.
     */
    private fun syncPlaybackState() {
        val nowElapsed = SystemClock.elapsedRealtime()
        val elapsed = computeRemainingWindow(lastTickElapsed, nowElapsed, graceUntilMs, 5_000L)
        lastTickElapsed = nowElapsed
        val resolved = resolveEffectState().status
        diagnostics.recordActiveState(isEnhancementActive(), resolved)
        if (player.isPlaying && elapsed > 0L) {
            diagnostics.recordPlayback(isEnhancementActive(), resolved, elapsed)
        }
        val bucket = diagnostics.diagnostics.value.totalPlaybackDurationMs / 10_000L
        // If the total went down, the marker follows it without logging.
        if (bucket < lastSampleBucket) {
            lastSampleBucket = bucket
        } else if (bucket > lastSampleBucket) {
            lastSampleBucket = bucket
            logStatsEvent("enhance_ab_sample")
        }
        // Each sync also runs a perf check, so commands and format changes can trigger a
        // downgrade.
        checkPerfFallback()
    }

    /**
     * Records the meter's estimate with the bytes moved since this player was built; skipped when
     * no meter exists.
     */
    private fun recordBandwidth() {
        val meter = bandwidthMeter ?: return
        DEFAULT_BANDWIDTH_MEMORY.recordSample(meter.bitrateEstimate, networkTransfers.totalBytes - transferBytesAtStart)
    }

    /**
     * Keeps only host and path; query and fragment stay out of logs, and a string that fails to
     * parse gives empty parts.
     */
    private fun describeSource(source: String, type: PlaybackMediaType?): String {
        val uri = runCatching { Uri.parse(source) }.getOrNull()
        val host = uri?.host ?: ""
        val path = uri?.encodedPath ?: ""
        return "type=$type host=$host path=$path"
    }

    /**
     * Lowercased scheme, or "unknown" when parsing fails or the scheme is missing or blank.
     */
    private fun sourceScheme(source: String): String =
        runCatching { Uri.parse(source).scheme }.getOrNull()
            ?.lowercase(Locale.ROOT)
            ?.takeUnless { it.isBlank() }
            ?: "unknown"

    /** Logs an event together with the current enhancement diagnostics and A/B comparison statistics. */
    private fun logStatsEvent(event: String, vararg fields: Pair<String, Any?>) {
        // on is the enhanced total and off the enhancement-off sample; the on_full, on_lanczos and
        // on_fallback fields split enhanced time by path.
        val value = diagnostics.diagnostics.value
        val on = value.totalSample
        val off = value.offSample
        val all = buildList {
            addAll(fields)
            add("current_enabled" to value.enabled)
            add("current_path" to statusName(value.status))
            add("input_size" to value.inputSize)
            add("anime4k_x2_size" to value.anime4kUpscaledSize)
            add("effect_output_size" to value.effectOutputSize)
            add("viewport_size" to value.viewportSize)
            add("lanczos_noop" to value.lanczosNoOp)
            add("hdr_cas_skipped" to value.casSkippedForHdr)
            add("anime4k_texture_estimated_bytes" to value.anime4kEstimatedTextureBytes)
            add("anime4k_texture_allocated_bytes" to value.anime4kAllocatedTextureBytes)
            add("anime4k_texture_peak_bytes" to value.anime4kPeakTextureBytes)
            // The sampler is read twice, so cadence and sample count may come from two snapshots.
            add("anime4k_cadence_ms" to frameCadenceSampler?.snapshot()?.let {
                "%.1f".format(Locale.US, it.ewmaNanos / 1_000_000.0)
            })
            add("anime4k_cadence_samples" to frameCadenceSampler?.snapshot()?.samples)
            add("on_play_ms" to on.playbackDurationMs)
            add("on_dropped" to on.droppedFrames)
            add("on_dpm" to formatTwoDecimals(on.droppedFramesPerMinute))
            add("on_full_ms" to value.activeSample.playbackDurationMs)
            add("on_lanczos_ms" to value.lanczosOnlySample.playbackDurationMs)
            add("on_fallback_ms" to value.unavailableSample.playbackDurationMs)
            add("off_play_ms" to off.playbackDurationMs)
            add("off_dropped" to off.droppedFrames)
            add("off_dpm" to formatTwoDecimals(off.droppedFramesPerMinute))
        }
        logEvent(event, *all.toTypedArray())
    }

    /**
     * Each pipeline error is counted in diagnostics by its type name and logged at warn level.
     */
    private fun logPipelineError(throwable: Throwable) {
        val type = errorName(throwable)
        diagnostics.recordPipelineError(type)
        logErrorEvent("enhance_pipeline_error", "error_type" to type)
    }

    /**
     * logEvent, logCommandEvent and logErrorEvent differ only in level (info, debug, warn); all
     * add the engine id and source generation.
     */
    fun logEvent(event: String, vararg fields: Pair<String, Any?>) {
        PlaybackTraceLogger.info(playbackTraceSessionId, event, *withSessionFields(*fields))
    }

    fun logCommandEvent(event: String, vararg fields: Pair<String, Any?>) {
        PlaybackTraceLogger.debug(playbackTraceSessionId, event, *withSessionFields(*fields))
    }

    fun logErrorEvent(event: String, vararg fields: Pair<String, Any?>) {
        PlaybackTraceLogger.warn(playbackTraceSessionId, event, *withSessionFields(*fields))
    }

    /**
     * Session fields go first, ahead of the caller's fields.
     */
    private fun withSessionFields(vararg fields: Pair<String, Any?>): Array<Pair<String, Any?>> =
        listOf<Pair<String, Any?>>("engine" to engineId, "source_gen" to sourceGeneration)
            .plus(fields)
            .toTypedArray()

    /**
     * Negated string compare: equal labels give 0, and the labels are already unique when it runs.
     */
    private class DescendingTimeComparator : Comparator<VideoQualityOption> {
        override fun compare(
            first: VideoQualityOption,
            second: VideoQualityOption,
        ): Int = -first.label.compareTo(second.label)
    }

    companion object {
        /**
         * Shared by all engines in the process, so each new player starts from the estimate
         * earlier ones recorded.
         */
        private val DEFAULT_BANDWIDTH_MEMORY = PlaybackBandwidthMemory(1_500_000L)
        /**
         * Incremented in init and decremented once per released engine; logged as live_engines.
         */
        val ACTIVE_ENGINE_COUNT = AtomicInteger(0)
    }
}
