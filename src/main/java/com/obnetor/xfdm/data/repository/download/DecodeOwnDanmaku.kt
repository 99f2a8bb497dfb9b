/*
 * Turns bytes written by DanmakuRowsCodec.encodeRows back into danmaku rows.
 */
package com.obnetor.xfdm.data.repository.download

import app.brasanex.DanmakuRow

internal fun decodeOwnDanmaku(bytes: ByteArray): List<DanmakuRow> =
    DanmakuRowsCodec.decodeRows(bytes)
