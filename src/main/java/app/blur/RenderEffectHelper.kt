/*
 * Wraps runtime shaders and effect chaining as Compose render effects.
 */
package app.blur

import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import shader.MarkdownBlock
import shader.asAndroidRuntimeShader

fun createSimpleEffect(
    runtimeShader: MarkdownBlock,
    uniformShaderName: String,
): RenderEffect =
    android.graphics.RenderEffect
        .createRuntimeShaderEffect(
            runtimeShader.asAndroidRuntimeShader(),
            uniformShaderName,
        ).asComposeRenderEffect()

/**
 * Chains the effects so that outerEffect is applied first and other is applied to its output. A
 * null outerEffect returns other unchanged.
 */
fun createComposedEffect(
    outerEffect: RenderEffect?,
    other: RenderEffect,
): RenderEffect =
    outerEffect?.let {
        android.graphics.RenderEffect
            .createChainEffect(
                other.asAndroidRenderEffect(),
                it.asAndroidRenderEffect(),
            ).asComposeRenderEffect()
    } ?: other
