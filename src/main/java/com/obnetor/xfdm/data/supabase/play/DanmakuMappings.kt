/*
 * Converts danmaku modes to and from the wire strings "scroll", "top" and "bottom", and formats a
 * 24-bit RGB integer as "#RRGGBB"; the parse and format wrappers delegate to these helpers.
 */
package com.obnetor.xfdm.data.supabase.play

import com.obnetor.xfdm.domain.model.play.DanmakuMode

/**
 * 弹幕模式与颜色的纯函数映射。未识别的模式折叠为 [DanmakuMode.Scroll]。
 */

internal fun parseDanmakuMode(s: String?): DanmakuMode = parseWireMode(s)

internal fun formatDanmakuColor(integer: Int?): String? = formatColorHex(integer)

internal fun DanmakuMode.toWireName(): String = when (this) {
    DanmakuMode.Scroll -> "scroll"
    DanmakuMode.Top -> "top"
    DanmakuMode.Bottom -> "bottom"
}

/**
 * Matching is exact and case-sensitive, so "Top", null and unknown strings all map to Scroll.
 */
internal fun parseWireMode(s: String?): DanmakuMode = when (s) {
    "top" -> DanmakuMode.Top
    "bottom" -> DanmakuMode.Bottom
    else -> DanmakuMode.Scroll
}

/** 24 位 RGB 颜色转为 `#RRGGBB`；超出范围或为白色 (0xFFFFFF) 时返回 null。 */
internal fun formatColorHex(integer: Int?): String? {
    // Only 0 through 0xFFFFFE pass; for example, 255 becomes "#0000FF", while null, negative
    // values, 0xFFFFFF and anything from 0x1000000 upward return null.
    val color = integer?.takeIf { it in 0 until 16777216 && it != 16777215 } ?: return null
    return String.format("#%06X", color)
}
