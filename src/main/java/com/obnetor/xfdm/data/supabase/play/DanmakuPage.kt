package com.obnetor.xfdm.data.supabase.play

/**
 * 分页弹幕的一页：[rows] 为本页行，[rawRowCount] 为客户端处理之前的原始行数，
 * [nextCursor] 为下一页的游标，可能为 null。
 */
internal data class DanmakuPage(
    val rows: List<DynamicDanmuDto>,
    val rawRowCount: Int,
    val nextCursor: Long?,
)
