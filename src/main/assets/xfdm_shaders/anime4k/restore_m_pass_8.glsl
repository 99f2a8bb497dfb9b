// Restore, pass 8 of 8: the frame with its raw detail (pass 1) replaced by the smoothed detail of
// passes 2-7, lifted a little: grain and ringing drop, edges sharpen.
precision mediump float;
uniform sampler2D uMain;
uniform sampler2D uFeature1;
uniform sampler2D uFeature2;
uniform sampler2D uFeature3;
uniform sampler2D uFeature4;
uniform sampler2D uFeature5;
uniform sampler2D uFeature6;
uniform sampler2D uFeature7;
varying vec2 vTexSamplingCoord;

void main() {
    vec4 color = texture2D(uMain, vTexSamplingCoord);
    vec3 raw = texture2D(uFeature1, vTexSamplingCoord).rgb;
    vec3 smoothed = (texture2D(uFeature2, vTexSamplingCoord).rgb +
        texture2D(uFeature3, vTexSamplingCoord).rgb +
        texture2D(uFeature4, vTexSamplingCoord).rgb +
        texture2D(uFeature5, vTexSamplingCoord).rgb +
        texture2D(uFeature6, vTexSamplingCoord).rgb +
        texture2D(uFeature7, vTexSamplingCoord).rgb) / 6.0;
    gl_FragColor = vec4(clamp(color.rgb - raw + smoothed * 1.25, 0.0, 1.0), color.a);
}
