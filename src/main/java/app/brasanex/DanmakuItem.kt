/*
 * Holds one danmaku comment with its time in seconds, and converts it into a DanmakuRow timed in
 * whole milliseconds and tagged with where it came from.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.domain.model.play.DanmakuSource

data class DanmakuItem(
    val id: Long,
    val timeSeconds: Float,
    val text: String,
    val color: String?,
    val mode: DanmakuMode,
) {
    /**
     * Every field is copied as is except the time; the source is Own when the caller gives none.
     */
    fun withSource(source: DanmakuSource = DanmakuSource.Own): DanmakuRow {
        // Negative times clamp to 0 and fractions truncate: -0.5 s gives 0, 2.5 s gives 2500 ms.
        return DanmakuRow(
            id = id,
            timeMs = (timeSeconds * 1000f).toLong().coerceAtLeast(0L),
            text = text,
            color = color,
            mode = mode,
            source = source,
        )
    }

    override fun toString(): String =
        "DanmakuItem(id=$id, timeSeconds=$timeSeconds, text=$text, color=$color, mode=$mode)"
}
