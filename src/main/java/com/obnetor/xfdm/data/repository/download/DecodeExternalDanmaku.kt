package com.obnetor.xfdm.data.repository.download

/**
 * Decodes the external format, not the rows written by DanmakuRowsCodec.
 */
private fun decodeExternalDanmaku(bytes: ByteArray): List<DownloadedDanmakuRow> =
    ExternalDanmakuCodec.decodeExternal(bytes)
