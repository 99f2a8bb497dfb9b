package com.obnetor.xfdm.data.supabase.play

import app.brasanex.DanmakuRow
import java.io.IOException

internal suspend fun loadDanmakuPages(
    pageSize: Int,
    totalCount: Int,
    fetchPage: suspend (cursor: Long, limit: Int) -> DanmakuPage,
): List<DanmakuRow> {
    require(pageSize > 0)
    require(totalCount > 0)
    val rows = ArrayList<DanmakuRow>(totalCount)
    var cursor = 0L
    var loaded = 0
    do {
        // The last request asks only for rows still missing, e.g. 250 total at 100 per page: 100,
        // 100, 50.
        val requestSize = minOf(pageSize, totalCount - loaded)
        val page = fetchPage(cursor, requestSize)
        // A page larger than requested would overcount loaded rows.
        if (page.rawRowCount !in 0..requestSize) {
            throw IllegalArgumentException("danmaku_page_size_out_of_contract")
        }
        if (page.rawRowCount == 0) break
        val nextCursor = page.nextCursor ?: throw IOException("danmaku_pagination_cursor_missing")
        // A cursor that fails to advance would refetch the same page forever.
        if (nextCursor <= cursor) throw IOException("danmaku_pagination_stalled")
        // Keep only rows past the previous cursor.
        rows += page.rows.filter { row -> row.id > cursor }
        loaded += page.rawRowCount
        cursor = nextCursor
    } while (page.rawRowCount == requestSize && loaded < totalCount)
    // Rows with equal timeMs are ordered by id, so order is deterministic.
    return rows.sortedWith(compareBy<DanmakuRow> { it.timeMs }.thenBy { it.id })
}
