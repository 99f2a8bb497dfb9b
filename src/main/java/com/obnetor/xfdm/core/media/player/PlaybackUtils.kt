/*
 * Stateless helpers for the media player. They turn Media3 player states, formats and errors into
 * short labels, read content length from HTTP headers, and walk throwable cause chains with cycle
 * protection. They also run seek and reload sequences through callbacks the caller supplies. The
 * only value kept is one shared AudioAttributes for movie playback.
 */
package com.obnetor.xfdm.core.media.player

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementApplyMode
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementApplyReason
import com.obnetor.xfdm.domain.model.play.PlaybackSessionPlayerState
import video.enhancement.StatsSnapshot
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale

/**
 * Built once, so every call to getPlaybackAttributes returns this same instance.
 */
private val playbackAttributes = AudioAttributes.Builder()
    .setUsage(C.USAGE_MEDIA)
    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
    .build()

fun getPlaybackAttributes(): AudioAttributes {
    return playbackAttributes
}

/**
 * Each bucket excludes its upper bound: 30_000 ms lands in "30s_5m", 45 minutes in "gte_30m", and
 * zero or negative durations in "0".
 */
fun durationBucket(durationMs: Long): String {
    return when {
        durationMs <= 0L -> "0"
        durationMs < 30_000L -> "lt_30s"
        durationMs < 5 * 60_000L -> "30s_5m"
        durationMs < 30 * 60_000L -> "5m_30m"
        else -> "gte_30m"
    }
}

fun viewportToPair(viewport: Viewport): StatsSnapshot {
    return StatsSnapshot(viewport.width, viewport.height)
}

fun findCause(error: Throwable?, type: Class<out Throwable>): Throwable? {
    return findCauseOfType(error, type)
}

fun hasCause(error: Throwable?, type: Class<out Throwable>): Boolean {
    return hasCauseOfType(error, type)
}

fun toPlaybackState(playbackState: Int): PlaybackSessionPlayerState {
    return when (playbackState) {
        Player.STATE_BUFFERING -> PlaybackSessionPlayerState.Buffering
        Player.STATE_READY -> PlaybackSessionPlayerState.Ready
        Player.STATE_ENDED -> PlaybackSessionPlayerState.Ended
        else -> PlaybackSessionPlayerState.Idle
    }
}

fun formatTwoDecimals(value: Double?): String {
    // Locale.US keeps '.' as the decimal separator, so 3.14159 gives "3.14" and null gives "na".
    return value?.let { "%.2f".format(Locale.US, it) } ?: "na"
}

fun statusName(status: VideoEnhancementStatus): String {
    return status.name.lowercase(Locale.ROOT)
}

fun applyModeName(mode: VideoEnhancementApplyMode): String {
    return mode.name.lowercase(Locale.ROOT)
}

fun applyReasonName(reason: VideoEnhancementApplyReason): String {
    return reason.name.lowercase(Locale.ROOT)
}

fun errorName(error: Throwable): String {
    return rootCauseSimpleName(error)
}

/**
 * The Content-Range total wins: "bytes 0-99/1000" gives 1000, while a "*" or non-positive total
 * falls through. Content-Length is read only when declaredLength is exactly 0; otherwise the
 * result is null.
 */
fun contentLengthFromHeaders(headers: Map<String, List<String>>, declaredLength: Long): Long? {
    getHeaderValue(headers, "Content-Range")
        ?.substringAfter('/', "")
        ?.trim()
        ?.toLongOrNull()
        ?.takeIf { it > 0L }
        ?.let { return it }

    if (declaredLength == 0L) {
        getHeaderValue(headers, "Content-Length")
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
            ?.let { return it }
    }
    return null
}

// Header names are matched case-insensitively; the first value is returned.
private fun getHeaderValue(headers: Map<String, List<String>>, name: String): String? {
    return headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}

// Follows the cause chain to its last distinct throwable and returns that class's simple name.
private fun rootCauseSimpleName(error: Throwable): String {
    // The identity set stops the walk at a cause already visited, so a cyclic chain ends at the
    // last new throwable instead of looping. Anonymous classes have blank simple names and yield
    // "Unknown".
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    seen.add(error)
    var current: Throwable = error
    while (true) {
        val cause = current.cause
        if (cause == null || !seen.add(cause)) {
            val name = current.javaClass.simpleName
            return if (name.isBlank()) "Unknown" else name
        }
        current = cause
    }
}

// Seeks to an adjacent position first, then to the target position.
fun nudgeSeek(position: Long, seekTo: (Long) -> Unit) {
    // Negative positions become 0. Position 5000 seeks 4999 then 5000; position 0 seeks 1 then 0,
    // so the first seek always differs from the final one.
    val normalized = position.coerceAtLeast(0L)
    val delta = 1L
    val target = if (normalized > 0L) normalized - delta else delta
    seekTo(target)
    seekTo(normalized)
}

fun hasElapsedSince(nowMs: Long, sinceMs: Long, thresholdMs: Long): Boolean {
    // A negative sinceMs always yields false, whatever nowMs is.
    if (sinceMs < 0L) {
        return false
    }
    return nowMs - sinceMs >= thresholdMs
}

fun reloadPlayback(
    position: Long,
    playWhenReady: Boolean,
    pausePlayback: () -> Unit,
    applyEffects: () -> Unit,
    resetMediaItem: (Long?) -> Unit,
    prepare: () -> Unit,
    restorePlayback: (Boolean) -> Unit,
) {
    // The callbacks run in this fixed order. A position of 0 or less reaches resetMediaItem as
    // null.
    pausePlayback()
    applyEffects()
    resetMediaItem(position.takeIf { it > 0L })
    prepare()
    restorePlayback(playWhenReady)
}

fun computeRemainingWindow(
    currentPositionMs: Long,
    durationMs: Long,
    prefixMs: Long,
    requiredWindowMs: Long,
): Long {
    // The result runs from the latest of the current position, prefixMs and the start of the
    // required tail window to the end. With duration 100000, required 30000, prefix 10000 and
    // position 20000, the start is 70000 and the result is 30000; at position 80000 it is 20000.
    if (durationMs <= currentPositionMs || requiredWindowMs <= 0L) {
        return 0L
    }
    val suffixMs = (durationMs - requiredWindowMs).coerceAtLeast(prefixMs)
    val boundedStart = maxOf(currentPositionMs, prefixMs, suffixMs)
    return (durationMs - boundedStart).coerceAtLeast(0L)
}

private fun findCauseOfType(root: Throwable?, type: Class<out Throwable>): Throwable? {
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var current: Throwable? = root
    // Returns the first match from the root outward; a repeated cause ends the walk with null.
    while (current != null && seen.add(current)) {
        if (type.isInstance(current)) {
            return type.cast(current)
        }
        current = current.cause
    }
    return null
}

private fun hasCauseOfType(root: Throwable?, type: Class<out Throwable>): Boolean {
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var current: Throwable? = root
    while (current != null && seen.add(current)) {
        if (type.isInstance(current)) {
            return true
        }
        current = current.cause
    }
    return false
}

fun parseLeadingInt(value: String): Int {
    // Only leading digits count: "720p" gives 720, while "p720", "" or digits beyond Int range
    // give 0.
    val numeric = value.takeWhile { it.isDigit() }
    return numeric.toIntOrNull() ?: 0
}

// Looks at most eight levels down the cause chain.
fun Throwable.httpStatusCode(): Int? {
    var current: Throwable? = this
    var depth = 0
    while (current != null && depth < 8) {
        if (current is HttpDataSource.InvalidResponseCodeException) {
            return current.responseCode
        }
        current = current.cause
        depth++
    }
    return null
}

fun isNetworkPlaybackException(error: PlaybackException): Boolean {
    return error.errorCode == PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED ||
        error.errorCode == PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED
}

fun formatDescription(format: Format): String? {
    // Height takes precedence over bitrate: height 1080 gives "1080P"; with no height, bitrate
    // 2500000 gives "2500kbps"; with neither, the result is null.
    return when {
        format.height > 0 -> "${format.height}P"
        format.bitrate > 0 -> "${format.bitrate / 1000}kbps"
        else -> null
    }
}
