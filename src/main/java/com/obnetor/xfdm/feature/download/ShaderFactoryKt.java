/*
 * Builds an Android RuntimeShader from shader source text passed in by the caller, which Android
 * compiles at construction.
 */
package com.obnetor.xfdm.feature.download;

import android.graphics.RuntimeShader;

public abstract class ShaderFactoryKt {
    public static RuntimeShader createShader(String shaderSource) {
        return new RuntimeShader(shaderSource);
    }
}
