/*
 * User input for posting a danmaku at a playback time given in seconds.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.DanmakuMode

data class SendDanmakuInput(
    val episodeId: Long,
    val content: String,
    val timeSeconds: Float,
    val color: String,
    val mode: DanmakuMode,
)
