/*
 * Decodes stored external danmaku bytes into rows through ExternalDanmakuCodec.
 */
package com.obnetor.xfdm.data.repository.download

import app.brasanex.DanmakuRow

internal fun decodeExternalDanmaku(bytes: ByteArray): List<DanmakuRow> =
    ExternalDanmakuCodec.decodeExternal(bytes)
