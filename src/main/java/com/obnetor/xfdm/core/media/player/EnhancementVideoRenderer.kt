/*
 * Subclasses MediaCodecVideoRenderer to control decoder reuse and effect changes. canReuseCodec
 * keeps the base decision unless requiresReinit flags the codec and format pair, in which case it
 * forces a no-reuse result. createPlaybackVideoGraphWrapper keeps the wrapper's first sink.
 * setVideoEffects later flushes that sink on both sides of a real effects change and logs how long
 * the swap took.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.Effect
import androidx.media3.common.Format
import androidx.media3.common.VideoFrameProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper
import androidx.media3.exoplayer.video.VideoFrameReleaseControl
import androidx.media3.exoplayer.video.VideoSink

/**
 * Flushes the video sink around a change of the effects list. The last applied list is tracked
 * so that REDRAW and repeated lists are passed through without a flush.
 */
@OptIn(UnstableApi::class)
internal class EnhancementVideoRenderer(
    builder: MediaCodecVideoRenderer.Builder,
) : MediaCodecVideoRenderer(builder) {

    /**
     * Set when the base renderer creates its graph wrapper; while it is null, effect changes are
     * applied without flushing.
     */
    private var videoSink: VideoSink? = null
    private var lastEffects: List<Effect>? = null

    override fun canReuseCodec(
        codecInfo: MediaCodecInfo,
        oldFormat: Format,
        newFormat: Format,
        isAdaptiveFormatChange: Boolean,
    ): DecoderReuseEvaluation {
        // The base evaluation is computed first so the forced result reuses its decoder name and
        // formats.
        val evaluation = super.canReuseCodec(codecInfo, oldFormat, newFormat, isAdaptiveFormatChange)
        if (!requiresReinit(codecInfo.name, oldFormat, newFormat)) {
            return evaluation
        }
        // Forces REUSE_RESULT_NO with discard reason flag 512, so the codec is released and
        // created again for this format change.
        return DecoderReuseEvaluation(
            evaluation.decoderName,
            evaluation.oldFormat,
            evaluation.newFormat,
            DecoderReuseEvaluation.REUSE_RESULT_NO,
            512,
        )
    }

    override fun createPlaybackVideoGraphWrapper(
        context: Context,
        videoFrameReleaseControl: VideoFrameReleaseControl,
    ): PlaybackVideoGraphWrapper {
        val wrapper = super.createPlaybackVideoGraphWrapper(context, videoFrameReleaseControl)
        videoSink = wrapper.getSink(0)
        return wrapper
    }

    override fun setVideoEffects(videoEffects: List<Effect>) {
        // The comparison uses List equality, so a new list holding equal effects also skips the
        // flush.
        if (videoEffects == VideoFrameProcessor.REDRAW || videoEffects == lastEffects) {
            super.setVideoEffects(videoEffects)
            return
        }
        // A sink that is not yet initialized is handled like a missing one: the effects are set
        // without flushing or logging.
        val sink = videoSink?.takeIf { it.isInitialized }
        val replaceStartedAt = SystemClock.elapsedRealtime()
        if (sink != null) {
            Log.i(TAG_ENHANCEMENT, "event=stream_replace_begin")
        }
        sink?.flush(false)
        super.setVideoEffects(videoEffects)
        sink?.flush(false)
        // Recorded even when there is no sink, so a later identical list is passed through without
        // a flush.
        lastEffects = videoEffects
        if (sink != null) {
            Log.i(
                TAG_ENHANCEMENT,
                "event=stream_replace_end elapsed_ms=" + (SystemClock.elapsedRealtime() - replaceStartedAt),
            )
        }
    }

    private companion object {
        const val TAG_ENHANCEMENT = "XfdmEnhancement"
    }
}
