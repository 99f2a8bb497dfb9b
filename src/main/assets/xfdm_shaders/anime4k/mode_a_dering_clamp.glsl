// Dering clamp: the enhanced frame's luma is held within the source's local luma bounds (no halos).
precision mediump float;
uniform sampler2D uMain;
uniform sampler2D uStats;
varying vec2 vTexSamplingCoord;
const vec3 kLuma = vec3(0.299, 0.587, 0.114);

void main() {
    vec4 color = texture2D(uMain, vTexSamplingCoord);
    vec2 bounds = texture2D(uStats, vTexSamplingCoord).rg;
    float luma = dot(color.rgb, kLuma);
    gl_FragColor = vec4(clamp(color.rgb + (clamp(luma, bounds.r, bounds.g) - luma), 0.0, 1.0), color.a);
}
