package com.obnetor.xfdm.core.media.player

// Formatting helpers for the playback debug lines. All memory inputs are in bytes.

/** Converts a byte count to whole megabytes using binary (1024-based) units. */
fun toMegabytes(bytes: Long): Long = bytes / (1024L * 1024L)

/** Formats a byte count as a whole-megabyte value, or "-" when unknown (negative). */
fun formatMegabytes(bytes: Long): String =
    if (bytes < 0L) "-" else toMegabytes(bytes).toString()

/**
 * Builds the memory debug line fields.
 */
fun formatMemory(maxBytes: Long, totalBytes: Long, freeBytes: Long, nativeBytes: Long): String {
    // Clamped so a free value above total never yields negative usage.
    val used = (totalBytes - freeBytes).coerceAtLeast(0L)
    // The printed "free" is headroom to max, not freeBytes. For example, max 512M, total 200M and
    // free 50M give used=150M and free=362M.
    val available = (maxBytes - used).coerceAtLeast(0L)
    return "max=${toMegabytes(maxBytes)}M " +
        "used=${toMegabytes(used)}M " +
        "free=${toMegabytes(available)}M " +
        "native=${toMegabytes(nativeBytes)}M"
}

/**
 * Builds the compact playback state debug line (mode/engine/position).
 *
 * @param danmakuMax negative shows "-".
 */
fun formatPlaybackState(
    sourceMode: String,
    sourceType: String?,
    engines: Int,
    mediaBytes: Long,
    mediaCacheBytes: Long,
    positionMs: Long,
    durationMs: Long,
    danmakuShown: Int,
    danmakuMax: Int,
    danmakuLevel: String?,
    downloads: Int,
): String {
    // Truncating division, so 1999 ms shows as 1s.
    val positionSeconds = positionMs / 1000L
    // Clamped to 0 once the position passes the duration.
    val remainingSeconds = maxOf((durationMs - positionMs) / 1000L, 0L)
    val danmakuMaxText = if (danmakuMax < 0) "-" else danmakuMax.toString()
    return "mode=$sourceMode " +
        "type=${sourceType ?: "unknown"} " +
        "engines=$engines " +
        "media=${formatMegabytes(mediaBytes)}/${formatMegabytes(mediaCacheBytes)}M " +
        "pos=${positionSeconds}s " +
        "ahead=${remainingSeconds}s " +
        "dmk=$danmakuShown/$danmakuMaxText " +
        "lvl=${danmakuLevel ?: "-"} " +
        "dl=$downloads"
}
