// Upscale M, pass 4 of 9: the previous pass's detail averaged with the 3x3 neighbours of like luma
// (edges keep their detail, grain is smoothed); luma passes through in a.
precision mediump float;
uniform sampler2D uFeatures;
uniform vec2 uOutputSize;
varying vec2 vTexSamplingCoord;

void main() {
    vec2 texel = 1.0 / uOutputSize;
    vec4 center = texture2D(uFeatures, vTexSamplingCoord);
    vec3 sum = vec3(0.0);
    float weightSum = 0.0;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec4 near = texture2D(uFeatures, vTexSamplingCoord + vec2(float(x), float(y)) * texel);
            float weight = exp(-abs(near.a - center.a) * 20.0);
            sum += near.rgb * weight;
            weightSum += weight;
        }
    }
    gl_FragColor = vec4(sum / weightSum, center.a);
}
