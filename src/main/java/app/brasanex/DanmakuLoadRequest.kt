/*
 * Holds the parameters for loading an episode's danmaku, including dandan ids and sync flags;
 * forced sync defaults to off.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.DanmakuLoadMode

data class DanmakuLoadRequest(
    val episodeId: Long,
    val animeId: Long?,
    val dandanEpisodeId: Long?,
    val dandanSynced: Boolean,
    val mode: DanmakuLoadMode,
    val allowDandanSync: Boolean,
    val forceDandanSync: Boolean = false,
)
