// Dering statistics, horizontal: the lowest (r) and highest (g) luma within two pixels left and right.
precision mediump float;
uniform sampler2D uMain;
uniform vec2 uOutputSize;
varying vec2 vTexSamplingCoord;
const vec3 kLuma = vec3(0.299, 0.587, 0.114);

void main() {
    float low = 1.0;
    float high = 0.0;
    for (int x = -2; x <= 2; x++) {
        vec2 at = vTexSamplingCoord + vec2(float(x) / uOutputSize.x, 0.0);
        float luma = dot(texture2D(uMain, at).rgb, kLuma);
        low = min(low, luma);
        high = max(high, luma);
    }
    gl_FragColor = vec4(low, high, 0.0, 1.0);
}
