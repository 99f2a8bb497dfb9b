/*
 * Wraps a Media3 codec adapter and forwards each call to it unchanged, except that output buffer
 * lookups return null while an output surface is attached. The flag starts from whether the codec
 * was configured with a surface. setOutputSurface and detachOutputSurface then flip it, so a later
 * detach makes buffers visible again. getOutputFormat and getMetrics read the delegate's Kotlin
 * property forms of the same getters.
 */
package com.obnetor.xfdm.core.media.player

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.view.Surface
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.CryptoInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import java.nio.ByteBuffer

@OptIn(UnstableApi::class)
/** Hides codec output buffers while a video surface owns rendering. */
internal class SurfaceOutputCodecAdapter(
    private val delegate: MediaCodecAdapter,
    initialHasOutputSurface: Boolean,
) : MediaCodecAdapter {
    /**
     * Volatile so that a change made by setOutputSurface or detachOutputSurface on one thread is
     * seen by getOutputBuffer on any other.
     */
    @Volatile
    private var hasOutputSurface = initialHasOutputSurface

    override fun dequeueInputBufferIndex(): Int = delegate.dequeueInputBufferIndex()

    override fun dequeueOutputBufferIndex(bufferInfo: MediaCodec.BufferInfo): Int =
        delegate.dequeueOutputBufferIndex(bufferInfo)

    /**
     * Reads the delegate's outputFormat property, which is Kotlin's form of getOutputFormat().
     */
    override fun getOutputFormat(): MediaFormat = delegate.outputFormat

    override fun getInputBuffer(index: Int): ByteBuffer? = delegate.getInputBuffer(index)

    override fun getOutputBuffer(index: Int): ByteBuffer? {
        // While the flag is set, callers get null for every index, even for indices the delegate
        // would serve.
        if (hasOutputSurface) {
            // Surface output doesn't need the decoded bytes on the app side.
            return null
        }
        return delegate.getOutputBuffer(index)
    }

    override fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    }

    override fun queueSecureInputBuffer(
        index: Int,
        offset: Int,
        info: CryptoInfo,
        presentationTimeUs: Long,
        flags: Int,
    ) {
        delegate.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags)
    }

    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        delegate.releaseOutputBuffer(index, render)
    }

    override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) {
        delegate.releaseOutputBuffer(index, renderTimestampNs)
    }

    override fun setVideoScalingMode(scalingMode: Int) {
        delegate.setVideoScalingMode(scalingMode)
    }

    override fun setOutputSurface(surface: Surface) {
        // The flag changes before the delegate is told, so buffers are hidden from the moment this
        // is called.
        hasOutputSurface = true
        delegate.setOutputSurface(surface)
    }

    override fun detachOutputSurface() {
        // The flag is cleared before forwarding; from here on, getOutputBuffer reaches the
        // delegate again.
        hasOutputSurface = false
        delegate.detachOutputSurface()
    }

    override fun needsReconfiguration(): Boolean = delegate.needsReconfiguration()

    override fun flush() {
        delegate.flush()
    }

    override fun release() {
        delegate.release()
    }

    override fun setOnFrameRenderedListener(listener: MediaCodecAdapter.OnFrameRenderedListener, handler: Handler) {
        delegate.setOnFrameRenderedListener(listener, handler)
    }

    override fun setParameters(params: android.os.Bundle) {
        delegate.setParameters(params)
    }

    override fun getMetrics(): PersistableBundle {
        return delegate.metrics
    }

    override fun subscribeToVendorParameters(names: MutableList<String>) {
        delegate.subscribeToVendorParameters(names)
    }

    override fun unsubscribeFromVendorParameters(names: MutableList<String>) {
        delegate.unsubscribeFromVendorParameters(names)
    }
}
