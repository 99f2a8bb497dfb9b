// Upscale S, pass 5 of 5: the frame (sampled at the output size) with the smoothed detail added back.
precision mediump float;
uniform sampler2D uMain;
uniform sampler2D uFeatures;
varying vec2 vTexSamplingCoord;

void main() {
    vec4 color = texture2D(uMain, vTexSamplingCoord);
    vec3 detail = texture2D(uFeatures, vTexSamplingCoord).rgb;
    gl_FragColor = vec4(clamp(color.rgb + detail * 0.5, 0.0, 1.0), color.a);
}
