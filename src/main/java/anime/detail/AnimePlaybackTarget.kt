/*
 * Carries the source, episode and optional millisecond start position needed to begin playing one
 * episode.
 */
package anime.detail

import com.obnetor.xfdm.domain.model.detail.AnimePlaybackKind

data class AnimePlaybackTarget(
    val kind: AnimePlaybackKind,
    val sourceId: Long?,
    val sourceCode: String,
    val sourceName: String,
    val episodeId: Long,
    val episodeTitle: String?,
    val startPositionMs: Int?,
)
