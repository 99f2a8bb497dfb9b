/*
 * Merges cached watch state into a detail payload: it keeps whichever progress was played more
 * recently and unions the watched episode ids.
 */
package anime.detail

import java.time.Instant
import java.time.OffsetDateTime

// Keeps [current] only when both timestamps parse and [current] is strictly newer; otherwise [incoming] wins.
internal fun pickNewer(current: AnimeProgress?, incoming: AnimeProgress?): AnimeProgress? {
    if (incoming == null) {
        return current
    }
    if (current == null) {
        return incoming
    }
    // An unparsable timestamp on either side makes incoming win; equal timestamps also return
    // incoming.
    val ts1 = parseTimestampMillis(current.lastPlayedAt) ?: return incoming
    val ts2 = parseTimestampMillis(incoming.lastPlayedAt) ?: return incoming
    return if (ts2 < ts1) current else incoming
}

internal fun parseTimestampMillis(s: String?): Long? {
    // Tries Instant.parse, then OffsetDateTime.parse; a null or unparsable string yields null
    // rather than throwing.
    return runCatching { Instant.parse(s).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        .getOrNull()
}

internal fun AnimeDetailPayload.applyCachedState(cached: CachedAnimeWatchProgress): AnimeDetailPayload {
    val progress = pickNewer(progress, cached.progress)
    val watchedIds = watchedEpisodeIds + cached.watchedEpisodeIds
    // Returns the same instance when neither progress nor watched ids changed, avoiding a needless
    // copy.
    if (progress == this.progress && watchedIds == this.watchedEpisodeIds) {
        return this
    }
    return copy(progress = progress, watchedEpisodeIds = watchedIds)
}
