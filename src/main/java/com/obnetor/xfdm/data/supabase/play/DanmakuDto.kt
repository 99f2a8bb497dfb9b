/*
 * Deserializes a danmaku row and maps it to a DanmakuItem, discarding entries whose text is empty
 * after whitespace cleanup.
 */
package com.obnetor.xfdm.data.supabase.play

import app.brasanex.DanmakuItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DanmakuDto(
    val id: Long = 0,
    @SerialName("v_time") val vTime: Float = 0f,
    val content: String = "",
    val color: String? = null,
    val mode: String? = null,
) {
    fun toDomainOrNull(): DanmakuItem? {
        // Every whitespace run, newlines included, becomes one space before trimming, so "
        // hi\n\nthere " yields "hi there".
        val text = content.replace("\\s+".toRegex(), " ").trim()
        if (text.isEmpty()) return null
        return DanmakuItem(
            id = id,
            timeSeconds = vTime,
            text = text,
            color = color,
            mode = parseDanmakuMode(mode),
        )
    }
}
