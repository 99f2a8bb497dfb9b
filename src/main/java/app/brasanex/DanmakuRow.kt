/*
 * One loaded danmaku with millisecond timing, convertible to a DanmakuItem that leaves out the
 * source.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.domain.model.play.DanmakuSource

data class DanmakuRow(
    val id: Long,
    val timeMs: Long,
    val text: String,
    val color: String?,
    val mode: DanmakuMode,
    val source: DanmakuSource,
) {
    /**
     * Computed on each read; for example, 1500 ms gives 1.5 seconds.
     */
    val timeSeconds: Float
        get() = timeMs / 1000f

    fun toDanmakuItem(): DanmakuItem {
        return DanmakuItem(
            id = id,
            timeSeconds = timeSeconds,
            text = text,
            color = color,
            mode = mode,
        )
    }
}
