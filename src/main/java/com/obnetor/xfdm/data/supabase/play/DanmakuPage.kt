package com.obnetor.xfdm.data.supabase.play

import app.brasanex.DanmakuRow

/**
 * 分页弹幕的一页：[rows] 为本页行，[rawRowCount] 为客户端处理之前的原始行数，
 * [nextCursor] 为下一页的游标，可能为 null。
 */
data class DanmakuPage(
    val rows: List<DanmakuRow>,
    val rawRowCount: Int,
    val nextCursor: Long?,
)
