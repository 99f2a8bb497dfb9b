package com.obnetor.xfdm.core.media.player

// Resolves the host ahead of playback; lookup failures are ignored.
private fun prewarmDns(
    entryPoint: MediaPlayerEntryPoint,
    host: String
) {
    // runCatching swallows lookup errors, and the resolved addresses are discarded.
    runCatching {
        entryPoint.httpClient().dns.lookup(host)
    }
}
