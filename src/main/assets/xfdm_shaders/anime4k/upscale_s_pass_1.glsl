// Upscale S, pass 1 of 5: the frame's detail (the frame less its 3x3 blur) in rgb, its luma in a.
precision mediump float;
uniform sampler2D uMain;
uniform vec2 uOutputSize;
varying vec2 vTexSamplingCoord;
const vec3 kLuma = vec3(0.299, 0.587, 0.114);

void main() {
    vec2 texel = 1.0 / uOutputSize;
    vec3 color = texture2D(uMain, vTexSamplingCoord).rgb;
    vec3 blur = vec3(0.0);
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            blur += texture2D(uMain, vTexSamplingCoord + vec2(float(x), float(y)) * texel).rgb;
        }
    }
    gl_FragColor = vec4(color - blur / 9.0, dot(color, kLuma));
}
