/*
 * Draws danmaku over a video surface by driving an AkDanmaku DanmakuPlayer bound to a DanmakuView
 * hosted in Compose. Items are filtered by mode and index stride and then split into time windows.
 * The window covering the current position is loaded into the engine, and a synchronizer decides
 * whether the engine clock must be seeked to the external position. Alpha, scale, overlap, speed
 * and play/pause each reach the player through their own LaunchedEffect, which changes one shared
 * DanmakuConfig. Each player lives until the filtered list changes; on dispose it is released, and
 * its cached bitmaps are recycled only after that release.
 */
package com.obnetor.xfdm.core.media.danmaku

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.kuaishou.akdanmaku.DanmakuConfig
import com.kuaishou.akdanmaku.data.DanmakuItemData
import com.kuaishou.akdanmaku.render.SimpleRenderer
import com.kuaishou.akdanmaku.ui.DanmakuPlayer
import com.kuaishou.akdanmaku.ui.DanmakuView
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.delay
import playback.DebugFlags
import java.util.concurrent.atomic.AtomicReference

/**
 * Renders the overlay for one playback surface: positionMs and isPlaying are sampled from the host
 * player on every recomposition, and onTouch receives the touch resolver of the current player and
 * null when that player is disposed.
 */
@Composable
internal fun AkDanmakuOverlay(
    items: List<MediaDanmakuItem>,
    positionMs: Long,
    isPlaying: Boolean,
    /** Forwarded to [DanmakuPlayer.updatePlaySpeed], floored at 0.25. */
    playbackSpeed: Float,
    alpha: Float,
    modifier: Modifier = Modifier,
    /** Which modes reach the engine in this render pass. */
    visibleModes: Set<MediaDanmakuMode> = MediaDanmakuMode.entries.toSet(),
    /** User text scale, combined with the overlay's short side into the effective engine scale. */
    textSizeScale: Float = 1f,
    /** Fraction of the surface height given to danmaku, clamped to [0.25, 1.0]. */
    viewportPart: Float = 0.9f,
    /** Pass-through to [DanmakuConfig.allowOverlap]. */
    allowOverlap: Boolean = false,
    /** Display-stage index stride: only items with `index % itemStride == 0` reach the engine. */
    itemStride: Int = 1,
    onTouch: ((DanmakuTouchResolver?) -> Unit)? = null,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Short side of the overlay in dp. Starts from the screen size and follows the measured size.
    val viewportMinSide = remember { mutableFloatStateOf(minOf(configuration.screenWidthDp, configuration.screenHeightDp).toFloat()) }

    // Recomputed on every recomposition, so a new measured short side or a new user scale changes
    // this value and re-runs the layout effect below; the engine range of 0.6 to 2.5 is enforced
    // later by applyLayoutConfig.
    val effectiveScale = effectiveTextSizeScale(textSizeScale, viewportMinSide.floatValue)
    // Used only for the view height and for logging; the engine itself is always given a
    // screenPart of 1. For example, 0.1 becomes 0.25 and 0.9 gives the danmaku the top 90% of the
    // surface.
    val clampedViewportPart = viewportPart.coerceIn(
        minimumValue = 0.25f,
        maximumValue = 1f,
    )

    val clampedAlpha = alpha.coerceIn(0f, 1f)

    // ── Windowed loading ─────────────────────────────────────────────────────
    // The stride applies to the index in the unfiltered item list.
    val visibleItems = remember(items, visibleModes, itemStride) {
        // A stride of 0 or below is treated as 1. With stride 3, indices 0, 3 and 6 of the full
        // list are candidates, so if item 3 has a hidden mode it is dropped and item 4 does not
        // take its place.
        items.filterIndexed { index, item ->
            item.mode in visibleModes && index % itemStride.coerceAtLeast(1) == 0
        }
    }
    // Rebuilt only when the filtered list changes, and the window lookup below depends on it.
    val windowIndex = remember(visibleItems) {
        DanmakuWindowIndex(visibleItems)
    }

    // Key on the window key so the active window only recomputes when crossing a window boundary.
    val activeWindow = remember(windowIndex, bucketIndexOf(positionMs)) {
        // Computed with the first position seen in a new bucket; later positions in the same
        // bucket reuse that result instead of searching again.
        windowIndex.windowAt(positionMs)
    }

    // Keyed on the filtered list, so a change of modes, stride or items creates a new player; the
    // DisposableEffect keyed on player releases the old one.
    val player = remember(visibleItems) {
        // Caps the static bitmap cache pool at 8 MiB before the player is created.
        DanmakuConfig.CACHE_POOL_MAX_MEMORY_SIZE = 8 * 1024 * 1024
        // The cache limit is a field of the DanmakuConfig class rather than of one config
        // instance, so it is set before every construction.
        DanmakuPlayer(SimpleRenderer())
    }
    // Null if the Hilt entry point lookup throws; eviction failures are then passed on to no one.
    val reporter = remember(context) {
        runCatching {
            EntryPointAccessors.fromApplication(context.applicationContext, DanmakuEntryPoint::class.java)
                .observabilityHub()
        }.getOrNull()
    }
    val engineWindow = remember(player) {
        // The engine window loads window items into the player; its eviction failures are
        // forwarded to the reporter when one exists.
        AkDanmakuEngineWindow(player) { failure, throwable ->
            reporter?.reportDanmakuEvictionFailure(failure, throwable)
        }
    }
    // Previously active window key, reported by the rollover and sample logs.
    val previousWindowKey = remember(player) { mutableStateOf<Long?>(null) }
    // Adapts the player to TimelineControls so the resync path can call syncTimeline.
    val timelineControls = remember(player) { player.asTimelineControls() }
    val timelineSync = remember(player) { DanmakuTimelineSynchronizer() }

    // Identity hash in hex, attached to every probe log so lines from successive players can be
    // told apart.
    val overlayId = remember(player) { Integer.toHexString(System.identityHashCode(player)) }

    val touchResolver = remember(player) { DanmakuTouchResolver(player) }
    // The view currently bound to the player; handed to releasePlayer on dispose.
    val reference = remember(player) { AtomicReference<DanmakuView?>(null) }
    // When the player changes, the old effect first hands null to onTouch, and then the new
    // resolver is handed over.
    DisposableEffect(touchResolver) {
        onTouch?.invoke(touchResolver)
        onDispose {
            onTouch?.invoke(null)
        }
    }

    // ── Config ───────────────────────────────────────────────────────────────
    // The initial config carries the caller's visual parameters so the first start(config)
    // already uses them; later changes go through the effects below.
    val config = remember(context) {
        // Keyed only on context, so this one config outlives player recreation and is passed to
        // each new player. Its starting values come from the first composition, and the effects
        // below keep it current.
        DanmakuConfig(
            textSizeScale = effectiveScale,
            screenPart = 1f,
            alpha = clampedAlpha,
            bold = true,
            density = context.resources.displayMetrics.densityDpi,
            allowOverlap = allowOverlap,
        )
    }

    // Engine lifecycle for this overlay instance: counts live engines and releases the player
    // together with its cached bitmaps on dispose.
    DisposableEffect(player) {
        // Counts live engines; the matching decrement runs in onDispose.
        DanmakuState
            .engineCounter
            .incrementAndGet()
        Log.i(
            "XfdmDanmakuProbe",
            "event=engine_created overlay=$overlayId elapsed=${SystemClock.elapsedRealtime()} items=${visibleItems.size}",
        )
        onDispose {
            DanmakuState
                .engineCounter
                .decrementAndGet()
            // Replaces the loaded-item count published by the timeline effect once this player is
            // gone.
            DanmakuState
                .setState(-1)
            // currentTimeMs is read only while the player is unreleased; -1 in the log marks a
            // released player.
            val engineMs = if (player.isReleased) -1L else player.currentTimeMs
            Log.i(
                "XfdmDanmakuProbe",
                "event=engine_released overlay=$overlayId elapsed=${SystemClock.elapsedRealtime()} " +
                    "engineMs=$engineMs",
            )
            // getAndSet clears the reference, so the last view bound to this player is handed to
            // releasePlayer exactly once.
            releasePlayer(player, reference.getAndSet(null))
        }
    }

    // Updated-state holders let the endless ticker read the latest values without restarting.
    val latestPlaying = rememberUpdatedState(isPlaying)
    val latestPositionMs = rememberUpdatedState(positionMs)
    val hostView = LocalView.current

    // Probe ticker: samples the engine clock every 250 ms, independent of position updates.
    LaunchedEffect(player) {
        // previousEngine starts at -1 so the first tick reports an engine delta of 0 rather than
        // the full clock value.
        var previousElapsed = SystemClock.elapsedRealtime()
        var previousEngine = -1L
        var sequence = 0L
        while (true) {
            delay(250)
            // While released, the previous samples are not refreshed; the loop keeps running until
            // the effect is cancelled by a new player or by leaving composition.
            if (!player.isReleased) {
                val engineNow = player.currentTimeMs
                val wallNow = SystemClock.elapsedRealtime()
                // For example, engine readings of 1000 and then 1250 give an engineDelta of 250,
                // to be compared with a wallDelta of about 250.
                val engineDelta = if (previousEngine < 0L) 0L else engineNow - previousEngine
                val wallDelta = wallNow - previousElapsed
                val playingNow = latestPlaying.value

                // Pause-leak signal: the engine clock moved more than 60 ms while isPlaying=false.
                if (!playingNow && engineDelta > 60L) {
                    // For example, while paused, readings of 4000 then 4100 ms give a delta of
                    // 100, which is above 60 and logs a pause leak.
                    Log.w(
                        "XfdmDanmakuProbe",
                        "event=pause_leak overlay=$overlayId elapsed=$wallNow " +
                            "engineMs=$engineNow engineDeltaMs=$engineDelta wallDeltaMs=$wallDelta " +
                            "surfacePositionMs=${latestPositionMs.value}",
                    )
                }

                if (DebugFlags.isProbeLoggingEnabled()) {
                    Log.i(
                        "XfdmDanmakuProbe",
                        "event=danmaku_tick seq=$sequence overlay=$overlayId elapsed=$wallNow " +
                            "engineMs=$engineNow surfacePositionMs=${latestPositionMs.value} " +
                            "alignErrorMs=${engineNow - latestPositionMs.value} " +
                            "playing=${latestPlaying.value} engineDeltaMs=$engineDelta " +
                            "wallDeltaMs=$wallDelta shown=${hostView.isShown} " +
                            "windowVisible=${hostView.windowVisibility == View.VISIBLE} " +
                            "windowFocused=${hostView.hasWindowFocus()} released=${player.isReleased}",
                    )
                    // The sequence counts only ticks that were actually logged.
                    sequence += 1
                }
                previousEngine = engineNow
                previousElapsed = wallNow
            }
        }
    }

    // Logs the filter input and output whenever the filtered set changes.
    LaunchedEffect(items, visibleItems, visibleModes, itemStride) {
        // Runs once for each new filter input, so stride and mode changes can be checked against
        // the resulting counts.
        Log.d(
            "XfdmDanmakuFilter",
            "filter_input allowed=${visibleModes.sortedBy { it.ordinal }} stride=${itemStride.coerceAtLeast(1)} " +
                "total=${items.size} totalModes=${items.groupCountByMode()} output=${visibleItems.size} " +
                "outputModes=${visibleItems.groupCountByMode()}",
        )
    }

    // ── Timeline sync ────────────────────────────────────────────────────────
    LaunchedEffect(player, activeWindow, positionMs, isPlaying, playbackSpeed) {
        val lookupStart = SystemClock.elapsedRealtimeNanos()
        val window = activeWindow
        val lookupUs = (SystemClock.elapsedRealtimeNanos() - lookupStart) / 1_000L
        // Loads the active window into the engine for this position and reports whether the window
        // changed, whether an eviction was posted and how many items were bounded and submitted.
        val syncResult = engineWindow.syncWindow(window, positionMs)
        // Read before the update below, so the rollover log shows the old key next to the new one.
        val previousKey = previousWindowKey.value
        if (syncResult.windowChanged) {
            previousWindowKey.value = window.key
        }
        // Null when released; the synchronizer is then given no engine clock to compare.
        val engineNow = if (player.isReleased) null else player.currentTimeMs
        // A first-position correction is allowed only on the pass where the window changed;
        // otherwise the synchronizer judges drift between consecutive samples.
        val decision = timelineSync.evaluateSync(
            positionMs = positionMs,
            elapsedRealtimeMs = SystemClock.elapsedRealtime(),
            isPlaying = isPlaying,
            playbackSpeed = playbackSpeed,
            allowFirstPositionCorrection = syncResult.windowChanged,
            engineClockMs = engineNow,
        )
        val engineNowForLog = engineNow ?: -1L
        if (DebugFlags.isProbeLoggingEnabled()) {
            // A zero observed delta means the position has not moved since the last sample, so the
            // run was caused by a state change such as play, pause or speed.
            val triggerKind = if (decision.observedDeltaMs == 0L) "state" else "position"

            Log.i(
                "XfdmDanmakuProbe",
                "event=sample overlay=$overlayId elapsed=${SystemClock.elapsedRealtime()} " +
                    "trigger=$triggerKind externalMs=$positionMs engineMs=$engineNowForLog " +
                    "alignErrorMs=${engineNowForLog - positionMs} playing=$isPlaying speed=$playbackSpeed " +
                    "windowKey=${window.key} prevWindowKey=$previousKey sampleElapsedMs=${decision.sampleElapsedMs} " +
                    "observedDeltaMs=${decision.observedDeltaMs} expectedDeltaMs=${decision.expectedDeltaMs} " +
                    "clockErrorMs=${decision.clockErrorMs} absoluteErrorMs=${decision.absoluteErrorMs} " +
                    "stateChanged=${decision.baselineReset} suppressed=${decision.suppressedByStateChange} " +
                    "willSeek=${decision.shouldCorrectClock}",
            )
        }
        if (decision.suppressedByStateChange) {
            Log.w(
                "XfdmDanmakuProbe",
                "event=resync_suppressed overlay=$overlayId elapsed=${SystemClock.elapsedRealtime()} " +
                    "externalMs=$positionMs engineMs=$engineNowForLog alignErrorMs=${engineNowForLog - positionMs} " +
                    "clockErrorMs=${decision.clockErrorMs} observedDeltaMs=${decision.observedDeltaMs} playing=$isPlaying",
            )
        }
        // Publishes the engine item count only when loading or eviction may have changed it.
        if (syncResult.windowChanged || syncResult.evictionPosted) {
            DanmakuState
                .setState(DanmakuEvictor.itemCount(player))
        }
        if (syncResult.windowChanged) {
            // skippedAlreadyLoaded is bounded minus submitted; for example, 40 bounded with 30
            // submitted means 10 were already in the engine.
            Log.d(
                "XfdmDanmakuTimeline",
                "event=window_rollover overlay=$overlayId previousKey=$previousKey key=${window.key} " +
                    "windowStartMs=${window.startMs} windowEndExclusiveMs=${window.endExclusiveMs} " +
                    "externalMs=$positionMs crossedByMs=${positionMs - window.startMs} " +
                    "sampleElapsedMs=${decision.sampleElapsedMs} observedDeltaMs=${decision.observedDeltaMs} " +
                    "expectedDeltaMs=${decision.expectedDeltaMs} clockErrorMs=${decision.clockErrorMs} " +
                    "baselineReset=${decision.baselineReset} playing=$isPlaying speed=$playbackSpeed " +
                    "windowItems=${window.items.size} bounded=${syncResult.boundedCount} " +
                    "submitted=${syncResult.submittedCount} skippedAlreadyLoaded=${syncResult.boundedCount - syncResult.submittedCount} " +
                    "evictionPosted=${syncResult.evictionPosted} evictionDisabled=${syncResult.evictionDisabled} " +
                    "loaded=${DanmakuEvictor.itemCount(player)} windowLookupUs=$lookupUs " +
                    "sync=${decision.reason?.logValue ?: "none"}",
            )
        }
        if (decision.shouldCorrectClock) {
            // Engine clock offsets are routine and logged at debug level; other reasons warn.
            val resyncLog: (String, String) -> Int =
                if (decision.reason == DanmakuTimelineSyncReason.EngineClockOffset) Log::d else Log::w
            resyncLog(
                "XfdmDanmakuTimeline",
                "event=timeline_resync overlay=$overlayId reason=${decision.reason?.logValue} " +
                    "externalMs=$positionMs sampleElapsedMs=${decision.sampleElapsedMs} " +
                    "observedDeltaMs=${decision.observedDeltaMs} expectedDeltaMs=${decision.expectedDeltaMs} " +
                    "clockErrorMs=${decision.clockErrorMs} windowKey=${window.key} playing=$isPlaying speed=$playbackSpeed",
            )
            // Seeks the engine to the external position and pauses it again when playback is
            // paused. For example, a paused host at 12000 ms leaves the engine paused at 12000.
            timelineControls.syncTimeline(positionMs, isPlaying)
            // Read right after the seek so the log can compare alignment before and after.
            val engineAfterSeek = if (player.isReleased) -1L else player.currentTimeMs
            if (DebugFlags.isProbeLoggingEnabled()) {
                Log.w(
                    "XfdmDanmakuProbe",
                    "event=resync_applied overlay=$overlayId elapsed=${SystemClock.elapsedRealtime()} " +
                        "reason=${decision.reason?.logValue} externalMs=$positionMs engineBeforeMs=$engineNowForLog " +
                        "engineAfterMs=$engineAfterSeek alignErrorBeforeMs=${engineNowForLog - positionMs} " +
                        "alignErrorAfterMs=${engineAfterSeek - positionMs} playing=$isPlaying repaused=${!isPlaying}",
                )
            }
        }
    }

    // Alpha changes only need a visibility refresh.
    LaunchedEffect(player, alpha) {
        // Keyed on the raw alpha, but the clamped value is what gets written; updateVisibility
        // refreshes visibility only, without a new layout.
        config.alpha = clampedAlpha
        config.updateVisibility()
        player.updateConfig(config)
    }

    // ── Layout config sync ───────────────────────────────────────────────────
    // Text scale and overlap are applied to the existing config and pushed to the player;
    // the DanmakuView is not recreated.
    LaunchedEffect(player, effectiveScale, viewportPart, allowOverlap) {
        // Values from before the change are captured only for the log line.
        val screenPartBefore = config.screenPart
        val retainerGenerationBefore = config.retainerGeneration
        // screenPart is always 1 here because the viewport fraction is applied through the view
        // height, so a change of viewportPart re-runs this effect with the same engine values.
        config.applyLayoutConfig(
            textSizeScale = effectiveScale,
            screenPart = 1f,
            allowOverlap = allowOverlap,
        )
        player.updateConfig(config)
        Log.d(
            "XfdmDanmakuFilter",
            "layout_config viewportPart=$clampedViewportPart viewportMinSideDp=${viewportMinSide.floatValue} " +
                "userTextSizeScale=$textSizeScale effectiveTextSizeScale=$effectiveScale " +
                "engineScreenPart=$screenPartBefore->${config.screenPart} " +
                "retainerGeneration=$retainerGenerationBefore->${config.retainerGeneration} " +
                "layoutGeneration=${config.layoutGeneration} measureGeneration=${config.measureGeneration} " +
                "allowOverlap=$allowOverlap",
        )
    }

    LaunchedEffect(player, playbackSpeed) {
        // Speeds below 0.25 are raised to it; for example, 0 becomes 0.25.
        player.updatePlaySpeed(playbackSpeed.coerceAtLeast(0.25f))
    }

    LaunchedEffect(player, isPlaying) {
        if (isPlaying) {
            // Starting again passes the shared config, so any changes made by the effects above
            // are carried along.
            player.start(config)
        } else {
            player.pause()
        }
        Log.i(
            "XfdmDanmakuProbe",
            "event=engine_transport overlay=$overlayId elapsed=${SystemClock.elapsedRealtime()} " +
                "action=${if (isPlaying) "start" else "pause"} engineMs=${if (player.isReleased) -1L else player.currentTimeMs}",
        )
    }

    // Danmaku take the top [viewportPart] of the surface; the rest stays clear.
    Box(
        modifier = modifier.onSizeChanged { size ->
            val minSide = minOf(size.width, size.height)
            // Skips zero sizes so the short side never drops to 0. For example, 1080×2340 px at
            // density 2.75 gives about 392.7 dp.
            if (minSide > 0) {
                viewportMinSide.floatValue = minSide / density.density
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // Keying on the player discards the old AndroidView, so a new DanmakuView is made, bound
        // to the new player and started.
        key(player) {
            AndroidView(
                factory = { ctx ->
                    DanmakuView(ctx).also { view ->
                        reference.set(view)
                        // The view is bound before start so the player has a surface to draw on.
                        player.bindView(view)
                        player.start(config)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(clampedViewportPart),
                update = { view ->
                    reference.set(view)
                    player.bindView(view)
                },
            )
        }
    }
}

/**
 * Counts items per mode for the filter log; modes that do not occur have no entry.
 */
private fun List<MediaDanmakuItem>.groupCountByMode(): Map<MediaDanmakuMode, Int> = groupingBy { it.mode }.eachCount()

/**
 * Clamps the scale to 0.6–2.5 and screenPart to 0.25–1 (for example, 3.0 becomes 2.5), writes the
 * overlap flag and then refreshes measure, layout and retainer in that order. The caller still has
 * to push the config to the player.
 */
internal fun DanmakuConfig.applyLayoutConfig(
    textSizeScale: Float,
    screenPart: Float,
    allowOverlap: Boolean,
) {
    this.textSizeScale = textSizeScale.coerceIn(0.6f, 2.5f)
    this.screenPart = screenPart.coerceIn(0.25f, 1f)
    this.allowOverlap = allowOverlap
    updateMeasure()
    updateLayout()
    updateRetainer()
}

/**
 * Exposes only the player's pause and seekTo, which is all that syncTimeline needs.
 */
private fun DanmakuPlayer.asTimelineControls(): TimelineControls = object : TimelineControls {
    override fun pause() = this@asTimelineControls.pause()

    override fun seekTo(positionMs: Long) = this@asTimelineControls.seekTo(positionMs)
}

/** Seeks to [positionMs] and keeps the engine paused when playback is paused. */
internal fun TimelineControls.syncTimeline(positionMs: Long, isPlaying: Boolean) {
    seekTo(positionMs)
    if (!isPlaying) {
        pause()
    }
}

/**
 * The report runs inside runCatching, so a failing reporter never throws back into the eviction
 * path; the failure's logValue is recorded as the error type.
 */
private fun ProblemReporter.reportDanmakuEvictionFailure(failure: AkDanmakuEvictionFailure, throwable: Throwable?) {
    runCatching {
        report(
            AppProblem(
                ProblemFeature.Danmaku,
                ProblemOperation.RenderDanmaku,
                ProblemCode.UnexpectedException,
                ProblemSeverity.Warning,
                ProblemRecovery.Degraded,
                ProblemContext.of(ProblemContextKey.ErrorType to failure.logValue),
            ),
            throwable,
        )
    }
}

/**
 * Negative positions are raised to 0, so an item at -500 ms is placed at 0.
 */
internal fun MediaDanmakuItem.toDanmakuItemData(): DanmakuItemData = DanmakuItemData(
    id,
    positionMs.coerceAtLeast(0L),
    text,
    mode.toEngineMode(),
    20,
    parseDanmakuColor(color),
)

/**
 * The when is exhaustive over the three modes, so a new mode will not compile until it is mapped
 * here.
 */
private fun MediaDanmakuMode.toEngineMode(): Int = when (this) {
    MediaDanmakuMode.Scroll -> 1
    MediaDanmakuMode.Top -> 5
    MediaDanmakuMode.Bottom -> 4
}

/** Parses a color string; missing, blank or unparsable values fall back to white (-1). */
private fun parseDanmakuColor(color: String?): Int {
    if (color == null || color.isBlank()) {
        return -1
    }
    // Color.parseColor throws on strings it cannot read, such as "#GG0000"; runCatching turns that
    // into white.
    return runCatching { Color.parseColor(color) }.getOrDefault(-1)
}

/** Stops the frame loop, collects the cached bitmaps, stops the cache thread, unbinds the view,
 *  releases the player and only then recycles the collected bitmaps. */
internal fun releasePlayer(player: DanmakuPlayer, view: DanmakuView?) {
    // Called from the overlay's onDispose with the view taken from the reference, or null if none
    // was bound.
    DanmakuPlayerShutdown.stopFrameLoop(player)

    // Collect the bitmap references now; they are recycled only after the player is released.
    val victims: List<Bitmap> = runCatching {
        // If collecting fails, no bitmaps are recycled, but the shutdown still goes on.
        DanmakuEvictor.collectCachedBitmaps(player)
    }.getOrDefault(emptyList())

    DanmakuPlayerShutdown.stopCacheThread(player)
    // The view is unbound only while it still points at this player, so a view already bound
    // elsewhere is left alone.
    if (view != null && view.danmakuPlayer === player) view.danmakuPlayer = null

    player.release()

    // Each recycle is wrapped on its own, so one failing bitmap does not stop the rest from being
    // recycled.
    for (bitmap in victims) {
        runCatching { bitmap.recycle() }
    }
}
