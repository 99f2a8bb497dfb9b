/*
 * Checks that the enhancement planner's choices build GL shader programs from the app's shader
 * assets, with GLES20 replaced by the SourceGles shadow so no real GL driver runs. Each test plans
 * a mode through plan, builds the matching effect's GlShaderProgram, feeds one 1280x720 input
 * texture and reads what the output or error listener received. SourceGles records every fragment
 * source in its shared fragments list, which the tests compare with the assets; clearFragments
 * empties it after each test so no sources carry over into the next.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import android.opengl.GLES20
import androidx.media3.effect.DefaultGlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.effect.GlShaderProgram
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.core.media.PlayerVideoEnhancementMode
import com.obnetor.xfdm.core.media.VideoEnhancementStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * P4: a chosen enhancement, planned as the engine plans it, builds its GL programs from the app's
 * shader assets: Anime4K Fast runs a frame through every pass of its graph (each pass's program
 * from xfdm_shaders/anime4k/<pass>.glsl, with the samplers and sizes the pass binds), and Standard
 * builds the Lanczos resample and CAS programs with the uniforms they set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [VideoEnhancementShadersTest.SourceGles::class])
class VideoEnhancementShadersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * 1 shl 30 is one GiB; the same value goes to both planner budget parameters and to
     * Anime4kFastEffect.
     */
    private val budget = 1L shl 30

    /**
     * Fixes every planner input except mode, viewport and fallback, with a 1280x720
     * Anime4kFastInput and the shared budget, so both tests plan under the same conditions.
     */
    private fun plan(mode: PlayerVideoEnhancementMode, viewport: Viewport, fallback: Anime4kPerfFallback = Anime4kPerfFallback.None) =
        VideoEnhancementPlanner.plan(
            mode, 0, viewport, false, true, Anime4kFastInput(1280, 720, 24f), budget, budget,
            false, false, false, false, fallback,
        )

    /**
     * fragments lives in a companion object and outlives each test instance, so it has to be
     * emptied between tests.
     */
    @After
    fun clearFragments() = SourceGles.fragments.clear()

    @Test
    fun chosenEnhancementBuildsItsProgramsFromTheShaderAssets() {
        // 2560x1440 is exactly twice the 1280x720 input in each direction.
        val viewport = Viewport(2560, 1440)
        val fast = plan(PlayerVideoEnhancementMode.Anime4kFast, viewport)
        assertEquals(VideoEnhancementStatus.Anime4kFast, fast.status)
        var resolved: Anime4kResolvedPassPlan? = null
        var failure: VideoFrameProcessingException? = null
        var output: GlTextureInfo? = null
        // planListener captures the resolved pass plan, whose output size and pass ids the checks
        // below compare with what the program produced.
        val program = Anime4kFastEffect(budget, viewport, fast.anime4kFastGraphVariant, planListener = { resolved = it }).toGlShaderProgram(context, false)
        // The first argument runs each task inline on the calling thread, so a failure is stored
        // in failure before queueInputFrame returns.
        program.setErrorListener({ it.run() }) { failure = it }
        program.setOutputListener(object : GlShaderProgram.OutputListener {
            override fun onOutputFrameAvailable(outputTexture: GlTextureInfo, presentationTimeUs: Long) { output = outputTexture }
        })
        // The checks right after this call assume the frame has been processed and the output
        // listener fired before it returns; output!! throws otherwise.
        program.queueInputFrame(DefaultGlObjectsProvider(), GlTextureInfo(1, 1, -1, 1280, 720), 0L)
        assertNull(failure)
        // Only the width is compared with the plan; the second test checks both dimensions.
        assertEquals(resolved!!.outputSize.width, output!!.width)
        val passIds = resolved!!.passes.map { it.compiledPass.definition.id }
        // Each pass's fragment source must equal its asset file, in pass order, with no other
        // fragment shader compiled; a pass loading a different file, or an extra or missing
        // program, changes the list.
        assertEquals(passIds.map { readAsset(context, "xfdm_shaders/anime4k/$it.glsl") }, SourceGles.fragments)

        // Cleared between the two halves so the Standard checks count only the Lanczos and CAS
        // programs.
        SourceGles.fragments.clear()
        val standard = plan(PlayerVideoEnhancementMode.Standard, Viewport(1366, 768))
        // All three conditions must hold for the 1366x768 viewport.
        assertTrue(standard.useLanczos && standard.useCas && standard.viewportResampleKernel == ViewportResampleKernel.LanczosSharp)
        // configure receives the input size; the test relies on building and configuring alone to
        // pass each fragment source through glShaderSource, without queueing a frame.
        ViewportLanczosSharpEffect(1366, 768).toGlShaderProgram(context, false).configure(1280, 720)
        CasSharpenEffect(0.3f).toGlShaderProgram(context, false).configure(1366, 768)
        // One fragment per effect; index 0 is the Lanczos program because it was configured first.
        assertEquals(2, SourceGles.fragments.size)
        // The Lanczos source must embed the kernel weights exactly as formatLut renders them,
        // tying the shader text to LanczosKernel.weights.
        assertTrue(SourceGles.fragments[0].contains(formatLut(LanczosKernel.weights)))
    }

    /**
     * Under the UpscaleM performance fallback Anime4K Fast runs its UpscaleS graph, which doubles the frame as the
     * planner counts on (1280x720 out as 2560x1440).
     */
    @Test
    fun upscaleSGraphDoublesTheFrame() {
        val viewport = Viewport(2560, 1440)
        // The UpscaleM fallback is expected to switch the graph to UpscaleS while keeping the
        // Anime4kFast status.
        val fast = plan(PlayerVideoEnhancementMode.Anime4kFast, viewport, Anime4kPerfFallback.UpscaleM)
        // Comparing the pair shows both values in a single failure message.
        assertEquals(VideoEnhancementStatus.Anime4kFast to Anime4kFastGraphVariant.UpscaleS, fast.status to fast.anime4kFastGraphVariant)
        var failure: VideoFrameProcessingException? = null
        var output: GlTextureInfo? = null
        val program = Anime4kFastEffect(budget, viewport, fast.anime4kFastGraphVariant).toGlShaderProgram(context, false)
        program.setErrorListener({ it.run() }) { failure = it }
        program.setOutputListener(object : GlShaderProgram.OutputListener {
            override fun onOutputFrameAvailable(outputTexture: GlTextureInfo, presentationTimeUs: Long) { output = outputTexture }
        })
        program.queueInputFrame(DefaultGlObjectsProvider(), GlTextureInfo(1, 1, -1, 1280, 720), 0L)
        assertNull(failure)
        // 1280x720 doubled is 2560x1440, which also equals the viewport.
        assertEquals(2560 to 1440, output!!.width to output!!.height)
    }

    /**
     * GL on the JVM: compiles nothing, but gives each program the attributes and the used uniforms its
     * shader sources declare, as a driver does, so GL programs bind only what the shaders hold.
     */
    @Implements(GLES20::class)
    class SourceGles {
        companion object {
            val fragments = mutableListOf<String>()
            private var next = 1
            /**
             * Shader id to its type and latest source; glCreateShader stores an empty source until
             * glShaderSource replaces it.
             */
            private val shaders = HashMap<Int, Pair<Int, String>>()
            /**
             * Program id to its attached shader ids, in attach order.
             */
            private val programs = HashMap<Int, MutableList<Int>>()
            /**
             * Only these three GLSL types can be reported; a used uniform of any other type makes
             * types.getValue throw.
             */
            private val types = mapOf("float" to GLES20.GL_FLOAT, "vec2" to GLES20.GL_FLOAT_VEC2, "sampler2D" to GLES20.GL_SAMPLER_2D)

            /**
             * Active attributes are the vec4 attribute or in declarations of the program's vertex
             * shaders, in source order; inputs of other types are not reported.
             */
            private fun attributes(program: Int) = programs[program].orEmpty().map { shaders[it]!! }
                .filter { it.first == GLES20.GL_VERTEX_SHADER }
                .flatMap { (_, source) -> Regex("""(?m)^\s*(?:attribute|in)\s+vec4\s+(\w+)\s*;""").findAll(source).map { it.groupValues[1] }.toList() }

            /**
             * A uniform counts only when its name occurs more than once in the same source, its
             * declaration plus a use, as a driver drops unused uniforms; the optional word ending
             * in p skips precision qualifiers such as highp. Example: "uniform highp vec2 uSize;"
             * used once in main yields (uSize, GL_FLOAT_VEC2). distinct merges a uniform declared
             * in both shaders.
             */
            private fun uniforms(program: Int) = programs[program].orEmpty().map { shaders[it]!!.second }.flatMap { source ->
                Regex("""uniform\s+(?:\w+p\s+)?(\w+)\s+(\w+)\s*;""").findAll(source)
                    .filter { m -> Regex("""\b${m.groupValues[2]}\b""").findAll(source).count() > 1 }
                    .map { it.groupValues[2] to types.getValue(it.groupValues[1]) }.toList()
            }.distinct()

            /**
             * Writes the name bytes at nameOffset followed by a 0 terminator and reports the
             * length without the terminator, as GL's query does.
             */
            private fun name(value: String, length: IntArray, lengthOffset: Int, name: ByteArray, nameOffset: Int) {
                value.toByteArray().copyInto(name, nameOffset)
                name[nameOffset + value.length] = 0
                length[lengthOffset] = value.length
            }

            @JvmStatic @Implementation fun glCreateShader(type: Int): Int = next++.also { shaders[it] = type to "" }
            @JvmStatic @Implementation fun glShaderSource(shader: Int, source: String) {
                shaders[shader] = shaders[shader]!!.first to source
                // Only fragment sources are recorded, once per glShaderSource call.
                if (shaders[shader]!!.first == GLES20.GL_FRAGMENT_SHADER) fragments += source
            }
            /**
             * Every shader query reads GL_TRUE, so compilation always looks successful.
             */
            @JvmStatic @Implementation fun glGetShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) { params[offset] = GLES20.GL_TRUE }
            @JvmStatic @Implementation fun glCreateProgram(): Int = next++
            @JvmStatic @Implementation fun glAttachShader(program: Int, shader: Int) { programs.getOrPut(program) { mutableListOf() } += shader }
            /**
             * Counts come from the parsed sources; both max name lengths read 64 so callers size
             * their name buffers for that, and any other query, link status included, reads
             * GL_TRUE.
             */
            @JvmStatic @Implementation fun glGetProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) {
                params[offset] = when (pname) {
                    GLES20.GL_ACTIVE_ATTRIBUTES -> attributes(program).size
                    GLES20.GL_ACTIVE_UNIFORMS -> uniforms(program).size
                    GLES20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH, GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH -> 64
                    else -> GLES20.GL_TRUE
                }
            }
            @JvmStatic @Implementation fun glGetActiveAttrib(program: Int, index: Int, bufsize: Int, length: IntArray, lengthOffset: Int,
                size: IntArray, sizeOffset: Int, type: IntArray, typeOffset: Int, name: ByteArray, nameOffset: Int) {
                // index is a position in attributes(program); every attribute is typed vec4, as
                // the regex only matches vec4.
                name(attributes(program)[index], length, lengthOffset, name, nameOffset)
                type[typeOffset] = GLES20.GL_FLOAT_VEC4
            }
            @JvmStatic @Implementation fun glGetActiveUniform(program: Int, index: Int, bufsize: Int, length: IntArray, lengthOffset: Int,
                size: IntArray, sizeOffset: Int, type: IntArray, typeOffset: Int, name: ByteArray, nameOffset: Int) {
                // index is a position in the same distinct list that glGetProgramiv counted.
                val (uniform, glType) = uniforms(program)[index]
                name(uniform, length, lengthOffset, name, nameOffset)
                type[typeOffset] = glType
            }
            /**
             * Locations are list positions, so a name the vertex shaders don't declare gets -1, as
             * GL returns for an unknown attribute.
             */
            @JvmStatic @Implementation fun glGetAttribLocation(program: Int, name: String): Int = attributes(program).indexOf(name)
            /**
             * A declared but unused uniform is not in the list and likewise gets -1.
             */
            @JvmStatic @Implementation fun glGetUniformLocation(program: Int, name: String): Int = uniforms(program).indexOfFirst { it.first == name }
            @JvmStatic @Implementation fun glGetIntegerv(pname: Int, params: IntArray, offset: Int) {
                // Reports 4096 as the maximum texture size and 0 for any other integer query.
                params[offset] = if (pname == GLES20.GL_MAX_TEXTURE_SIZE) 4096 else 0
            }
            /**
             * Texture and framebuffer names come from the same counter, so they never collide with
             * shader or program ids.
             */
            @JvmStatic @Implementation fun glGenTextures(n: Int, textures: IntArray, offset: Int) { for (i in 0 until n) textures[offset + i] = next++ }
            @JvmStatic @Implementation fun glGenFramebuffers(n: Int, framebuffers: IntArray, offset: Int) { for (i in 0 until n) framebuffers[offset + i] = next++ }
        }
    }
}
