/*
 * Decodes an externally supplied danmaku entry into a DanmakuRow, returning null whenever the id,
 * the parameter string or the text cannot be used.
 */
package com.obnetor.xfdm.data.supabase.play

import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.domain.model.play.DanmakuSource
import app.brasanex.DanmakuRow
import kotlinx.serialization.Serializable

@Serializable
data class ExternalDanmakuDto(
    val cid: Long? = null,
    val p: String = "",
    val m: String = "",
) {
    fun toDomainOrNull(): DanmakuRow? {
        // Ids must be positive because they are negated below, giving every external row a
        // negative id.
        val danmakuId = cid?.takeIf { it > 0 } ?: return null
        // p is comma-separated: offset in seconds, mode, color
        val parameterList = p.split(',')
        if (parameterList.size < 3) return null

        val offsetSeconds = parameterList[0].toFloatOrNull()
            ?.takeIf { it.isFinite() && it >= 0f }
            ?: return null
        val mode = parameterList[1].toIntOrNull() ?: return null
        // An unparsable color stays null and is still formatted rather than rejecting the row.
        val colorValue = parameterList[2].toIntOrNull()
        // Runs of whitespace, newlines included, collapse to one space, and blank text drops the
        // row.
        val text = m
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifEmpty { return null }

        return DanmakuRow(
            id = -danmakuId,
            timeMs = (offsetSeconds * 1000f).toLong().coerceAtLeast(0L),
            text = text,
            color = formatDanmakuColor(colorValue),
            mode = when (mode) {
                4 -> DanmakuMode.Bottom
                5 -> DanmakuMode.Top
                else -> DanmakuMode.Scroll
            },
            source = DanmakuSource.External,
        )
    }
}
