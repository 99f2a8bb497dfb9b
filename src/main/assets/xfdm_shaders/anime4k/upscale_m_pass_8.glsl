// Upscale M, pass 8 of 9: the detail of passes 1-7 averaged (luma of pass 1 in a).
precision mediump float;
uniform sampler2D uFeature1;
uniform sampler2D uFeature2;
uniform sampler2D uFeature3;
uniform sampler2D uFeature4;
uniform sampler2D uFeature5;
uniform sampler2D uFeature6;
uniform sampler2D uFeature7;
varying vec2 vTexSamplingCoord;

void main() {
    vec3 detail = (texture2D(uFeature1, vTexSamplingCoord).rgb +
        texture2D(uFeature2, vTexSamplingCoord).rgb +
        texture2D(uFeature3, vTexSamplingCoord).rgb +
        texture2D(uFeature4, vTexSamplingCoord).rgb +
        texture2D(uFeature5, vTexSamplingCoord).rgb +
        texture2D(uFeature6, vTexSamplingCoord).rgb +
        texture2D(uFeature7, vTexSamplingCoord).rgb) / 7.0;
    gl_FragColor = vec4(detail, texture2D(uFeature1, vTexSamplingCoord).a);
}
