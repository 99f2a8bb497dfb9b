/*
 * Runs a chain of FrameProcessor passes over each video frame as a Media3 GlShaderProgram, routing
 * textures between the input, intermediate textures and one reusable output texture. For each
 * frame, renderPlan picks a compiled plan through planSelector or the constructor plan, resolves
 * it for the input size, and reallocates textures only when that size changes; ensurePasses builds
 * new pass objects only when the compiled plan changes. runPasses then draws each pass into its
 * output slot. At most one output frame is in flight: after queueInputFrame, releaseOutputFrame,
 * flush or release must clear it before another frame is accepted. Any failure marks the program
 * failed for good and is reported through the error executor.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlShaderProgram
import java.util.concurrent.Executor

/**
 * onFrameTimestamp receives System.nanoTime() once per frame, and onAllocatedTextureBytesChanged
 * receives estimated texture memory totals, including a temporary peak during reallocation.
 */
@OptIn(UnstableApi::class)
class Anime4kMultiPassShaderProgram(
    private val context: Context,
    private val useHdr: Boolean,
    private val compiledPlan: Anime4kCompiledPassPlan,
    private val planSelector: ((Int, Int) -> Anime4kCompiledPassPlan)? = null,
    private val passFactory: FrameProcessorFactory,
    private val validateResolvedPlan: (Anime4kResolvedPassPlan) -> Unit = ::ignorePlan,
    private val onAllocatedTextureBytesChanged: (Long) -> Unit = ::ignoreTextureBytes,
    private val onFrameTimestamp: ((Long) -> Unit)? = null,
) : GlShaderProgram {
    private var inputListener: GlShaderProgram.InputListener =
        object : GlShaderProgram.InputListener {}

    private var outputListener: GlShaderProgram.OutputListener =
        object : GlShaderProgram.OutputListener {}

    private var errorListener: GlShaderProgram.ErrorListener =
        GlShaderProgram.ErrorListener(::ignoreError)

    /**
     * Until setErrorListener supplies an executor, error callbacks run inline on the calling
     * thread.
     */
    private var executor: Executor = Executor(::runDirectly)

    /**
     * Null until the first frame reaches ensurePasses, and null again after release.
     */
    private var passes: List<FrameProcessor>? = null
    /**
     * Compared with == so that pass objects are reused while the selected compiled plan stays
     * equal.
     */
    private var cachedPlan: Anime4kCompiledPassPlan? = null
    /**
     * Keyed only on input width and height; a frame of any other size forces a new resolve and new
     * textures.
     */
    private var lastRenderedPlan: Anime4kResolvedPassPlan? = null
    private var intermediateTextures: List<GlTextureInfo> = emptyList()
    private var outputTexture: GlTextureInfo = GlTextureInfo.UNSET
    /**
     * Set after the passes draw; cleared by a matching releaseOutputFrame, by flush, release, or a
     * failed frame.
     */
    private var outputPending = false
    private var failed = false
    private var released = false
    private var allocatedTextureBytes = 0L

    override fun setInputListener(inputListener: GlShaderProgram.InputListener) {
        this.inputListener = inputListener
        // Readiness is announced only when no output is outstanding and the program is still
        // usable.
        if (!outputPending && !failed && !released) {
            inputListener.onReadyToAcceptInputFrame()
        }
    }

    override fun setOutputListener(outputListener: GlShaderProgram.OutputListener) {
        this.outputListener = outputListener
    }

    override fun setErrorListener(
        executor: Executor,
        errorListener: GlShaderProgram.ErrorListener,
    ) {
        this.executor = executor
        this.errorListener = errorListener
    }

    override fun queueInputFrame(
        glObjectsProvider: GlObjectsProvider,
        inputTexture: GlTextureInfo,
        presentationTimeUs: Long,
    ) {
        check(!released) { "Cannot queue a frame after the shader program is released" }
        check(!failed) { "Cannot queue a frame after the shader program has failed" }
        check(!outputPending) { "Release the previous Anime4K output frame before queueing another input" }

        try {
            val plan = renderPlan(
                glObjectsProvider = glObjectsProvider,
                width = inputTexture.width,
                height = inputTexture.height,
            )
            // Taken after any texture reallocation in renderPlan, just before the passes draw.
            onFrameTimestamp?.invoke(System.nanoTime())
            runPasses(inputTexture, presentationTimeUs, requireNotNull(passes), plan)
            outputPending = true
            // The input texture is handed back before the output is announced, so upstream can
            // reuse it while downstream still holds the output.
            inputListener.onInputFrameProcessed(inputTexture)
            outputListener.onOutputFrameAvailable(outputTexture, presentationTimeUs)
        } catch (exception: Exception) {
            // The failed flag is never cleared, so later queue calls fail their checks and flush
            // no longer signals readiness.
            failed = true
            outputPending = false
            val frameProcessingException = VideoFrameProcessingException.from(
                exception,
                presentationTimeUs,
            )
            executor.execute { errorListener.onError(frameProcessingException) }
        }
    }

    override fun releaseOutputFrame(outputTexture: GlTextureInfo) {
        // The output texture is reused across frames, so texId stays the same until a size change
        // reallocates it.
        if (outputPending && outputTexture.texId == this.outputTexture.texId) {
            outputPending = false
            inputListener.onReadyToAcceptInputFrame()
        }
    }

    override fun signalEndOfCurrentInputStream() {
        // No frames are buffered beyond the single pending output, so end of stream is forwarded
        // at once.
        outputListener.onCurrentOutputStreamEnded()
    }

    override fun flush() {
        if (released) {
            return
        }
        outputPending = false
        inputListener.onFlush()
        if (!failed) {
            inputListener.onReadyToAcceptInputFrame()
        }
    }

    override fun release() {
        if (released) {
            return
        }
        // Set first so that a second call returns early even if cleanup below throws.
        released = true
        outputPending = false
        // Only the first failure is kept; cleanup of every pass and texture continues regardless.
        var releaseException: Exception? = null

        (passes ?: emptyList()).forEach { frameProcessor ->
            try {
                frameProcessor.release()
            } catch (exception: Exception) {
                if (releaseException == null) {
                    releaseException = exception
                }
            }
        }
        (intermediateTextures + outputTexture).forEach { textureInfo ->
            if (textureInfo != GlTextureInfo.UNSET) {
                try {
                    textureInfo.release()
                } catch (exception: GlUtil.GlException) {
                    if (releaseException == null) {
                        releaseException = exception
                    }
                }
            }
        }
        passes = null
        intermediateTextures = emptyList()
        outputTexture = GlTextureInfo.UNSET
        lastRenderedPlan = null
        allocatedTextureBytes = 0
        onAllocatedTextureBytesChanged(0L)
        // Thrown only after every field is reset and zero bytes have been reported.
        releaseException?.let { throw VideoFrameProcessingException.from(it) }
    }

    private fun renderPlan(
        glObjectsProvider: GlObjectsProvider,
        width: Int,
        height: Int,
    ): Anime4kResolvedPassPlan {
        // For example, with a cached 1920x1080 plan, another 1920x1080 frame returns it directly,
        // while a 1280x720 frame falls through to a full re-resolve.
        lastRenderedPlan?.let { renderPlan ->
            if (renderPlan.inputSize.width == width && renderPlan.inputSize.height == height) {
                return renderPlan
            }
        }

        val newCompiledPlan = planSelector?.invoke(width, height) ?: compiledPlan
        val newResolvedPlan = newCompiledPlan
            .resolve(width, height)
            .also(validateResolvedPlan)
        // Pass objects are swapped before the new textures are created.
        ensurePasses(newCompiledPlan)
        val newAllocatedTextureBytes =
            newResolvedPlan.estimateTextureBytes(getBufferCount(useHdr))

        val newIntermediateTextures = mutableListOf<GlTextureInfo>()
        var newOutputTexture = GlTextureInfo.UNSET
        // The new textures are created while the old ones still exist; the old ones are freed only
        // after every step succeeds.
        try {
            newResolvedPlan.intermediateSizes.forEach { frameSize ->
                newIntermediateTextures +=
                    createTextureInfo(glObjectsProvider, frameSize)
            }
            newOutputTexture = createTextureInfo(
                glObjectsProvider,
                newResolvedPlan.outputSize,
            )
        } catch (exception: Exception) {
            (newIntermediateTextures + newOutputTexture).forEach { textureInfo ->
                if (textureInfo != GlTextureInfo.UNSET) {
                    runCatching { textureInfo.release() }
                }
            }
            throw exception
        }

        try {
            (passes ?: emptyList()).zip(newResolvedPlan.passes) { frameProcessor, resolvedPass ->
                frameProcessor.configure(
                    resolvedPass.inputSizes,
                    resolvedPass.outputSize,
                )
            }
        } catch (exception: Exception) {
            (newIntermediateTextures + newOutputTexture).forEach { textureInfo ->
                if (textureInfo != GlTextureInfo.UNSET) {
                    runCatching { textureInfo.release() }
                }
            }
            throw exception
        }

        // Report the peak while both the old and the new textures are allocated.
        onAllocatedTextureBytesChanged(
            allocatedTextureBytes + newAllocatedTextureBytes,
        )
        // Frees the old textures held in the fields; the new ones passed in are freed only if that
        // fails.
        releaseTextures(newIntermediateTextures, newOutputTexture)
        intermediateTextures = newIntermediateTextures
        outputTexture = newOutputTexture
        lastRenderedPlan = newResolvedPlan
        allocatedTextureBytes = newAllocatedTextureBytes
        onAllocatedTextureBytesChanged(newAllocatedTextureBytes)
        return newResolvedPlan
    }

    /**
     * Passed to estimateTextureBytes, so an HDR plan is estimated at twice the SDR figure.
     */
    private fun getBufferCount(useHdr: Boolean): Int = if (useHdr) 8 else 4

    private fun ensurePasses(plan: Anime4kCompiledPassPlan): List<FrameProcessor> {
        if (cachedPlan == plan && passes != null) {
            return checkNotNull(passes)
        }

        // The old passes stay installed until every new one is created, so a factory failure
        // leaves them in place.
        val oldPasses = passes.orEmpty()
        val createdPasses = mutableListOf<FrameProcessor>()
        try {
            plan.passes.forEach { compiledPass ->
                createdPasses += passFactory.create(context, compiledPass.definition)
            }
        } catch (exception: Exception) {
            createdPasses.forEach { frameProcessor ->
                runCatching { frameProcessor.release() }
            }
            throw exception
        }
        passes = createdPasses.toList()
        cachedPlan = plan

        // New passes are already installed here, so a failure while releasing old ones surfaces
        // after the swap.
        var releaseException: Exception? = null
        oldPasses.forEach { frameProcessor ->
            try {
                frameProcessor.release()
            } catch (exception: Exception) {
                if (releaseException == null) {
                    releaseException = exception
                }
            }
        }
        releaseException?.let { throw it }
        return requireNotNull(passes)
    }

    private fun createTextureInfo(
        glObjectsProvider: GlObjectsProvider,
        frameSize: Anime4kFrameSize,
    ): GlTextureInfo {
        // useHdr selects the texture format created by GlUtil.
        val textureId = GlUtil.createTexture(
            frameSize.width,
            frameSize.height,
            useHdr,
        )
        return try {
            glObjectsProvider.createBuffersForTexture(
                textureId,
                frameSize.width,
                frameSize.height,
            )
        } catch (exception: Exception) {
            // The raw texture has no owner yet if wrapping it fails, so it is deleted here.
            runCatching { GlUtil.deleteTexture(textureId) }
            throw exception
        }
    }

    private fun releaseTextures(
        intermediateTextures: List<GlTextureInfo>,
        outputTexture: GlTextureInfo,
    ) {
        try {
            (this.intermediateTextures + this.outputTexture).forEach { textureInfo ->
                if (textureInfo != GlTextureInfo.UNSET) {
                    textureInfo.release()
                }
            }
        } catch (exception: GlUtil.GlException) {
            (intermediateTextures + outputTexture).forEach { textureInfo ->
                if (textureInfo != GlTextureInfo.UNSET) {
                    runCatching { textureInfo.release() }
                }
            }
            throw exception
        }
    }

    private fun runPasses(
        inputTexture: GlTextureInfo,
        presentationTimeUs: Long,
        frameProcessors: List<FrameProcessor>,
        plan: Anime4kResolvedPassPlan,
    ) {
        // For each pass: bind the framebuffer of its output slot, clear it, then draw with its
        // input textures in binding order.
        frameProcessors
            .zip(plan.passes) { frameProcessor, resolvedPass ->
                val outputTextureInfo =
                    resolvedPass.compiledPass.outputSlot.resolve(inputTexture)
                GlUtil.focusFramebufferUsingCurrentContext(
                    outputTextureInfo.fboId,
                    outputTextureInfo.width,
                    outputTextureInfo.height,
                )
                GlUtil.clearFocusedBuffers()
                frameProcessor.processFrame(
                    resolvedPass.compiledPass.inputs
                        .map { binding ->
                            binding.slot.resolve(inputTexture).texId
                        }
                        .toIntArray(),
                    presentationTimeUs,
                )
            }
    }

    /**
     * Intermediate indices refer to intermediateTextures, which were created in the order of the
     * resolved plan's intermediateSizes.
     */
    private fun PassSlot.resolve(inputTexture: GlTextureInfo): GlTextureInfo {
        return when (this) {
            PassSlot.Input -> inputTexture
            PassSlot.Output -> outputTexture
            is PassSlot.Intermediate -> intermediateTextures[index]
        }
    }

    private companion object {
        fun ignorePlan(plan: Anime4kResolvedPassPlan) = Unit

        fun ignoreTextureBytes(bytes: Long) = Unit

        fun ignoreError(error: VideoFrameProcessingException) = Unit

        fun runDirectly(runnable: Runnable) {
            runnable.run()
        }
    }
}
