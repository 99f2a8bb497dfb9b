/*
 * IOException signalling why an MP4 download broke its size or range contract, with the reason's
 * name as its message.
 */
package com.obnetor.xfdm.core.media.download

import java.io.IOException

class Mp4DownloadContractException(
    val reason: Reason,
) : IOException(reason.name) {
    enum class Reason {
        MissingStableKey,
        MissingSize,
        MissingResponseLength,
        ContentLengthChanged,
        InvalidRangeResponse,
    }
}
