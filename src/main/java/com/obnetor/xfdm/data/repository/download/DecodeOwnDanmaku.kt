package com.obnetor.xfdm.data.repository.download

/**
 * Reads rows written by DanmakuRowsCodec.encodeRows, the snapshot's own format.
 */
private fun decodeOwnDanmaku(bytes: ByteArray): List<DownloadedDanmakuRow> =
    DanmakuRowsCodec.decodeRows(bytes)
