/*
 * Builds the AGSL shaders and Android RenderEffects for an animated fire sweep and its blurred
 * glow. fireShader is drawn directly through fireBrush, and its uniforms are refreshed with
 * updateFireUniforms. createGlowEffect first runs a two-pass blur over the rendered content, then
 * feeds that into glowShader, which recomputes the same fire simulation and adds the blurred light
 * on top. The shader objects keep whatever uniforms were last set on them, and the blur chain is
 * cached per direction inside the instance.
 */
package com.obnetor.xfdm.feature.download

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.ui.graphics.ShaderBrush

/**
 * Each instance owns its own shader objects and blur cache, so uniforms set through one instance
 * do not reach another.
 */
internal class FireGlowEffects {
    /**
     * Maps each pixel to uv = coord / u_res and splits it into a 72 by 6 grid of cells, each with
     * its own pseudo-random h in [0, 1). The result is black when u_slider is below about 0.95 or
     * u_elapsed is negative. Cells ignite h * 1.2 seconds apart, and each cell's front then eases
     * left from u_slider over 2.5 s. For example, with u_slider 1, u_elapsed 1 and h 0.5: cellAge
     * 0.4, eased 1 - 0.84^3 ≈ 0.407, speed 1.0, front ≈ 0.593. Colour runs from ember at the front
     * to white near the slider, and the final value is scaled by u_decay, faded in over the
     * leftmost 45% of the width and clamped to 1.
     */
    @Suppress("AGSL")
    val fireShader: RuntimeShader =
        RuntimeShader(
            """
            uniform float2 u_res;
            uniform float u_time;
            uniform float u_slider;
            uniform float u_elapsed;
            uniform float u_decay;

            float fhash(float2 p) { return fract(sin(dot(p, float2(127.1, 311.7))) * 43758.5453); }

            float3 fireSim(float2 uv) {
                float2 g = uv * float2(72.0, 6.0);
                float2 id = floor(g);
                float2 cf = fract(g);
                float h = fhash(id);
                float2 ap = abs(cf - 0.5);
                float cell = smoothstep(0.34, 0.22, max(ap.x * 0.9, ap.y));
                float fadeMask = smoothstep(0.0, 0.45, uv.x);
                float act = smoothstep(0.95, 1.0, u_slider);
                if (act < 0.01 || u_elapsed < 0.0) { return float3(0.0); }
                float t = u_time;
                float cellAge = max(u_elapsed - h * 1.2, 0.0);
                float ignited = step(0.001, cellAge);
                float cellSpd = 0.85 + h * 0.30;
                float eased = 1.0 - pow(1.0 - clamp(cellAge / 2.5, 0.0, 1.0), 3.0);
                float dist = eased * u_slider * cellSpd * ignited;
                float front = max(u_slider - dist - (h - 0.5) * 0.05, 0.02);
                float tail = max(u_slider - front, 0.001);
                float inZ = step(front - 0.003, uv.x) * step(uv.x, u_slider + 0.003);
                float dn = clamp(max(u_slider - uv.x, 0.0) / tail, 0.0, 1.0);
                float bright = pow(1.0 - dn, 0.65);
                bright = max(bright, 0.04 * ignited) * inZ;
                bright *= 1.0 - smoothstep(0.94, 1.05, dn);
                float es = mix(0.15, 0.5, min(u_elapsed, 1.0));
                float vy = abs(uv.y - 0.5) * 2.0;
                float vf = pow(max(1.0 - vy * vy * 0.45, 0.0), 0.75);
                float ts = mix(0.85, 1.0, min(u_elapsed / 1.5, 1.0));
                float f1 = sin(uv.x * 30.0 + t * 15.0 * ts + h * 6.28);
                float f2 = sin(uv.x * 17.0 + t * 8.0 * ts + h * 3.14);
                float f3 = sin(uv.x * 52.0 + t * 25.0 * ts + h * 10.0);
                float flame = smoothstep(0.08, 0.92, (f1 + f2 * 0.5 + f3 * 0.25) * 0.35 + 0.5);
                float r1 = sin(dn * 16.0 - t * 5.0 * ts + h * 3.0);
                float r2 = sin(dn * 8.0 - t * 2.5 * ts + h * 5.0);
                float rhythm = pow(max(smoothstep(-0.15, 0.55, r1) * (r2 * 0.5 + 0.5), 0.0), 1.2);
                float avgSpd = dist / max(cellAge, 0.001);
                float age = max(cellAge - max(u_slider - uv.x, 0.0) / max(avgSpd, 0.001), 0.0);
                float flash = step(0.0, age) * exp(-age * 3.2);
                float sp = fract(t * (0.38 + h * 0.15) + h * 7.0);
                float sX = u_slider - sp * tail;
                float sY = 0.5 + sin(sp * 11.0 + h * 6.28) * 0.28;
                float spark = smoothstep(0.014, 0.0, abs(uv.x - sX))
                            * smoothstep(0.18, 0.0, abs(uv.y - sY))
                            * (1.0 - sp) * (1.0 - sp) * es;
                float energy = (bright * vf * (flame * 0.42 + rhythm * 0.38)
                              + flash * bright * vf * 0.55
                              + spark * 0.7 * inZ) * es;
                float e1 = (uv.x - front) * 18.0;
                float edgeBase = exp(-e1 * e1);
                float ef1 = sin(uv.x * 45.0 + t * 20.0 * ts + h * 6.28) * 0.5 + 0.5;
                float ef2 = sin(uv.x * 28.0 + t * 11.0 * ts + h * 3.14) * 0.5 + 0.5;
                float edge = edgeBase * (0.25 + ef1 * ef2 * 1.5) * 1.6 * act * es;
                float leadD = front - uv.x;
                float leadZone = smoothstep(0.07, 0.0, leadD) * step(0.0, leadD) * vf;
                float h2 = fhash(id + float2(99.0, 33.0));
                float leadF = sin(leadD * 100.0 + t * 20.0 * ts + h2 * 6.28) * 0.5 + 0.5;
                float leadSpark = leadZone * step(0.6, h2) * leadF * act * es * 0.5;
                float total = energy + edge + leadSpark;
                float3 emberC = float3(0.42, 0.08, 0.34);
                float3 hotC = float3(1.0, 0.34, 0.66);
                float3 whiteC = float3(1.0, 0.94, 0.97);
                float temp = 1.0 - dn;
                float3 col = mix(emberC, hotC, temp);
                col = mix(col, whiteC, pow(temp, 4.5));
                col *= total;
                float pulse = sin(t * 2.8) * 0.15 + 1.0;
                float c1 = (uv.x - u_slider) * 16.0;
                col += whiteC * exp(-c1 * c1) * 2.2 * pulse * act * es;
                float c2 = (uv.x - u_slider) * 3.5;
                col += hotC * exp(-c2 * c2) * 0.12 * act * es;
                col *= cell * fadeMask * u_decay;
                return min(col, float3(1.0));
            }

            half4 main(float2 coord) {
                return half4(half3(fireSim(coord / u_res)), 1.0);
            }
            """.trimIndent(),
        )

    /**
     * Both blur passes use the same source, but each has its own instance so that each keeps its
     * own direction and threshold uniforms.
     */
    @Suppress("AGSL")
    val horizontalBlurShader: RuntimeShader =
        RuntimeShader(BLUR_SHADER)

    @Suppress("AGSL")
    val verticalBlurShader: RuntimeShader =
        RuntimeShader(BLUR_SHADER)

    /**
     * Contains the same fireSim as fireShader. Pixels with x greater than u_maskX are fully
     * transparent. Elsewhere it adds the fire s and the blurred input g, then tone-maps with 1 -
     * exp(-(s + 1.2g + 0.35sg) * 1.15), so output never exceeds 1. For example, s 0 and g 0.5 give
     * 1 - exp(-0.69) ≈ 0.50. Alpha is the brightest channel, so dark pixels stay see-through.
     */
    @Suppress("AGSL")
    val glowShader: RuntimeShader =
        RuntimeShader(
            """
            uniform float2 u_res;
            uniform float u_time;
            uniform float u_slider;
            uniform float u_elapsed;
            uniform float u_decay;

            float fhash(float2 p) { return fract(sin(dot(p, float2(127.1, 311.7))) * 43758.5453); }

            float3 fireSim(float2 uv) {
                float2 g = uv * float2(72.0, 6.0);
                float2 id = floor(g);
                float2 cf = fract(g);
                float h = fhash(id);
                float2 ap = abs(cf - 0.5);
                float cell = smoothstep(0.34, 0.22, max(ap.x * 0.9, ap.y));
                float fadeMask = smoothstep(0.0, 0.45, uv.x);
                float act = smoothstep(0.95, 1.0, u_slider);
                if (act < 0.01 || u_elapsed < 0.0) { return float3(0.0); }
                float t = u_time;
                float cellAge = max(u_elapsed - h * 1.2, 0.0);
                float ignited = step(0.001, cellAge);
                float cellSpd = 0.85 + h * 0.30;
                float eased = 1.0 - pow(1.0 - clamp(cellAge / 2.5, 0.0, 1.0), 3.0);
                float dist = eased * u_slider * cellSpd * ignited;
                float front = max(u_slider - dist - (h - 0.5) * 0.05, 0.02);
                float tail = max(u_slider - front, 0.001);
                float inZ = step(front - 0.003, uv.x) * step(uv.x, u_slider + 0.003);
                float dn = clamp(max(u_slider - uv.x, 0.0) / tail, 0.0, 1.0);
                float bright = pow(1.0 - dn, 0.65);
                bright = max(bright, 0.04 * ignited) * inZ;
                bright *= 1.0 - smoothstep(0.94, 1.05, dn);
                float es = mix(0.15, 0.5, min(u_elapsed, 1.0));
                float vy = abs(uv.y - 0.5) * 2.0;
                float vf = pow(max(1.0 - vy * vy * 0.45, 0.0), 0.75);
                float ts = mix(0.85, 1.0, min(u_elapsed / 1.5, 1.0));
                float f1 = sin(uv.x * 30.0 + t * 15.0 * ts + h * 6.28);
                float f2 = sin(uv.x * 17.0 + t * 8.0 * ts + h * 3.14);
                float f3 = sin(uv.x * 52.0 + t * 25.0 * ts + h * 10.0);
                float flame = smoothstep(0.08, 0.92, (f1 + f2 * 0.5 + f3 * 0.25) * 0.35 + 0.5);
                float r1 = sin(dn * 16.0 - t * 5.0 * ts + h * 3.0);
                float r2 = sin(dn * 8.0 - t * 2.5 * ts + h * 5.0);
                float rhythm = pow(max(smoothstep(-0.15, 0.55, r1) * (r2 * 0.5 + 0.5), 0.0), 1.2);
                float avgSpd = dist / max(cellAge, 0.001);
                float age = max(cellAge - max(u_slider - uv.x, 0.0) / max(avgSpd, 0.001), 0.0);
                float flash = step(0.0, age) * exp(-age * 3.2);
                float sp = fract(t * (0.38 + h * 0.15) + h * 7.0);
                float sX = u_slider - sp * tail;
                float sY = 0.5 + sin(sp * 11.0 + h * 6.28) * 0.28;
                float spark = smoothstep(0.014, 0.0, abs(uv.x - sX))
                            * smoothstep(0.18, 0.0, abs(uv.y - sY))
                            * (1.0 - sp) * (1.0 - sp) * es;
                float energy = (bright * vf * (flame * 0.42 + rhythm * 0.38)
                              + flash * bright * vf * 0.55
                              + spark * 0.7 * inZ) * es;
                float e1 = (uv.x - front) * 18.0;
                float edgeBase = exp(-e1 * e1);
                float ef1 = sin(uv.x * 45.0 + t * 20.0 * ts + h * 6.28) * 0.5 + 0.5;
                float ef2 = sin(uv.x * 28.0 + t * 11.0 * ts + h * 3.14) * 0.5 + 0.5;
                float edge = edgeBase * (0.25 + ef1 * ef2 * 1.5) * 1.6 * act * es;
                float leadD = front - uv.x;
                float leadZone = smoothstep(0.07, 0.0, leadD) * step(0.0, leadD) * vf;
                float h2 = fhash(id + float2(99.0, 33.0));
                float leadF = sin(leadD * 100.0 + t * 20.0 * ts + h2 * 6.28) * 0.5 + 0.5;
                float leadSpark = leadZone * step(0.6, h2) * leadF * act * es * 0.5;
                float total = energy + edge + leadSpark;
                float3 emberC = float3(0.42, 0.08, 0.34);
                float3 hotC = float3(1.0, 0.34, 0.66);
                float3 whiteC = float3(1.0, 0.94, 0.97);
                float temp = 1.0 - dn;
                float3 col = mix(emberC, hotC, temp);
                col = mix(col, whiteC, pow(temp, 4.5));
                col *= total;
                float pulse = sin(t * 2.8) * 0.15 + 1.0;
                float c1 = (uv.x - u_slider) * 16.0;
                col += whiteC * exp(-c1 * c1) * 2.2 * pulse * act * es;
                float c2 = (uv.x - u_slider) * 3.5;
                col += hotC * exp(-c2 * c2) * 0.12 * act * es;
                col *= cell * fadeMask * u_decay;
                return min(col, float3(1.0));
            }

            uniform shader u_glow;
            uniform float u_maskX;

            half4 main(float2 coord) {
                if (coord.x > u_maskX) { return half4(0.0); }
                float3 s = fireSim(coord / u_res);
                float3 g = float3(u_glow.eval(coord).rgb);
                float3 c = float3(1.0) - exp(-(s + g * 1.2 + s * g * 0.35) * 1.15);
                float a = max(c.r, max(c.g, c.b));
                return half4(half3(c), half(a));
            }
            """.trimIndent(),
        )

    /**
     * Wraps the same fireShader instance, so the brush draws with whatever uniforms
     * updateFireUniforms last set.
     */
    val fireBrush: ShaderBrush = ShaderBrush(fireShader)

    // The blur chain is reused while the requested direction stays the same.
    private var cachedEffect: RenderEffect? = null
    /**
     * Starts as NaN, which never compares equal to any float, so the first call always builds the
     * chain. A NaN direction would miss the cache on every call.
     */
    private var cachedDirection = Float.NaN

    /**
     * Returns a horizontal-then-vertical blur in which direction is the pixel step between taps.
     * For example, 4 samples at 0, ±4, ±8 and ±12 px on each axis.
     */
    fun createBlurEffect(direction: Float): RenderEffect {
        val currentEffect = cachedEffect
        // The cache hits only when an effect exists and the direction is exactly equal to the last
        // one; any other value rebuilds the chain and replaces the cache.
        if (currentEffect != null && cachedDirection == direction) {
            return currentEffect
        }

        horizontalBlurShader.setFloatUniform("u_dir", direction, 0f)
        // Turns on the luminance threshold for the horizontal pass only, so dim pixels are dropped
        // before anything spreads.
        horizontalBlurShader.setFloatUniform("u_ext", 1f)
        verticalBlurShader.setFloatUniform("u_dir", 0f, direction)
        // The vertical pass blurs everything it receives, because its input has already been
        // thresholded by the horizontal pass.
        verticalBlurShader.setFloatUniform("u_ext", 0f)

        val horizontal = RenderEffect.createRuntimeShaderEffect(horizontalBlurShader, "u_tex")
        val vertical = RenderEffect.createRuntimeShaderEffect(verticalBlurShader, "u_tex")
        // createChainEffect applies its second argument first, so the horizontal pass runs on the
        // content and the vertical pass runs on that result.
        return RenderEffect.createChainEffect(vertical, horizontal).also {
            cachedDirection = direction
            cachedEffect = it
        }
    }

    /**
     * Returns a glow that blurs the node's own content and then passes it into glowShader as
     * u_glow. maskX is in pixels and hides the glow to its right. blurPadding becomes the blur
     * step, so equal values reuse the cached blur chain.
     */
    fun createGlowEffect(
        width: Float,
        height: Float,
        time: Float,
        sweepProgress: Float,
        maskX: Float,
        blurPadding: Float,
    ): RenderEffect {
        // Uniforms are written into the shared glowShader on every call, so the most recent values
        // replace those from earlier calls.
        applyFireUniforms(glowShader, width, height, time, sweepProgress)
        glowShader.setFloatUniform("u_maskX", maskX)

        val sourceEffect = RenderEffect.createRuntimeShaderEffect(glowShader, "u_glow")
        // The blur runs first, so u_glow sees blurred content while the fire itself stays sharp.
        return RenderEffect.createChainEffect(
            sourceEffect,
            createBlurEffect(blurPadding),
        )
    }

    // Time drives both the animation clock and the elapsed time; the slider is held at full.
    fun applyFireUniforms(shader: RuntimeShader, width: Float, height: Float, time: Float, sweepProgress: Float) {
        shader.setFloatUniform("u_res", width, height)
        shader.setFloatUniform("u_time", time)
        // Because u_elapsed equals time, a negative time makes the shader output black.
        shader.setFloatUniform("u_elapsed", time)
        // A slider of 1 gives act = smoothstep(0.95, 1, 1) = 1, so the shader's slider gate never
        // blanks the fire and the sweep always spans the full width.
        shader.setFloatUniform("u_slider", 1f)
        // sweepProgress scales the final colour: 0 gives black and 1 gives full strength.
        shader.setFloatUniform("u_decay", sweepProgress)
    }

    /**
     * Needs to be called with the current frame's values before drawing with fireBrush, since the
     * brush reads fireShader's current uniforms.
     */
    fun updateFireUniforms(width: Float, height: Float, time: Float, sweepProgress: Float) {
        applyFireUniforms(fireShader, width, height, time, sweepProgress)
    }

    companion object {
        /**
         * Blurs along u_dir with seven symmetric taps at offsets 0, ±1, ±2 and ±3, with the centre
         * weighted most. When u_ext is above 0.5, any tap whose luminance, using the Rec. 709
         * weights, is below 0.3 counts as black, so only bright areas spread. The output alpha is
         * always 1.
         */
        @Suppress("AGSL")
        private val BLUR_SHADER =
            """
            uniform shader u_tex;
            uniform float2 u_dir;
            uniform float u_ext;

            float3 tap(float2 p) {
                float3 c = float3(u_tex.eval(p).rgb);
                if (u_ext > 0.5 && dot(c, float3(0.2126, 0.7152, 0.0722)) < 0.3) { return float3(0.0); }
                return c;
            }

            half4 main(float2 coord) {
                float2 o = u_dir;
                float3 r = tap(coord) * 0.227027;
                r += tap(coord + o) * 0.194595;
                r += tap(coord - o) * 0.194595;
                r += tap(coord + o * 2.0) * 0.121622;
                r += tap(coord - o * 2.0) * 0.121622;
                r += tap(coord + o * 3.0) * 0.054054;
                r += tap(coord - o * 3.0) * 0.054054;
                return half4(half3(r), 1.0);
            }
            """.trimIndent()
    }
}
