/*
 * Builds each adapter from the wrapped factory and wraps it in SurfaceOutputCodecAdapter, which
 * hides output buffers from the start when the configuration already carries a surface.
 */
package com.obnetor.xfdm.core.media.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter

@OptIn(UnstableApi::class)
/** Creates codec wrappers that hide decoded output buffers whenever a surface owns rendering. */
internal class SurfaceOutputCodecAdapterFactory(
    private val delegate: MediaCodecAdapter.Factory,
) : MediaCodecAdapter.Factory {
    /**
     * A null configuration surface starts the wrapper with buffers visible.
     */
    override fun createAdapter(configuration: MediaCodecAdapter.Configuration): MediaCodecAdapter {
        return SurfaceOutputCodecAdapter(
            delegate = delegate.createAdapter(configuration),
            initialHasOutputSurface = configuration.surface != null,
        )
    }
}
