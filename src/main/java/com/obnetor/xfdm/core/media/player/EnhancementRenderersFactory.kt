/*
 * Supplies ExoPlayer with one custom video renderer instead of DefaultRenderersFactory's own video
 * renderers. buildVideoRenderers does not call super, so out receives only an
 * EnhancementVideoRenderer. That renderer is configured with the codec selector, decoder fallback
 * flag, joining time, event handler and listener that the base factory passes in. Its codec
 * adapter factory is the base factory's own, wrapped in SurfaceOutputCodecAdapterFactory.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

@OptIn(UnstableApi::class)
internal class EnhancementRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        out.add(
            EnhancementVideoRenderer(
                MediaCodecVideoRenderer.Builder(context)
                    .setCodecAdapterFactory(
                        SurfaceOutputCodecAdapterFactory(getCodecAdapterFactory()),
                    )
                    .setMediaCodecSelector(mediaCodecSelector)
                    .setEnableDecoderFallback(enableDecoderFallback)
                    .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
                    .setEventHandler(eventHandler)
                    .setEventListener(eventListener)
                    .setMaxDroppedFramesToNotify(50),
            ),
        )
    }
}
