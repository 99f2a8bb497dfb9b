package com.obnetor.xfdm.core.media.player

import android.content.Context

/**
 * One pass of a multi-pass shader program: configured with its texture sizes, then drawn into the
 * framebuffer that is current.
 */
interface FrameProcessor {
    fun configure(inputSizes: List<Anime4kFrameSize>, outputSize: Anime4kFrameSize)

    fun processFrame(inputTextureIds: IntArray, timestamp: Long)

    fun release()
}

/**
 * Builds the processor of one pass definition.
 */
fun interface FrameProcessorFactory {
    fun create(context: Context, definition: Anime4kPassDefinition): FrameProcessor
}
