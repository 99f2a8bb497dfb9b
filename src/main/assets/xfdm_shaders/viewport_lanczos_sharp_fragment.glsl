#version 300 es
// Viewport resample with a radial (jinc-windowed) Lanczos kernel read from a 64-entry table over
// [0, uRadius]. Downscaling widens the kernel by uSrcPerDst; uHalfExtent is the tap reach per axis.
// uSigmoid = 1 resamples in sigmoid light (upscaling); uAntiRinging pulls the result back into the
// range of the four nearest source pixels.
precision highp float;
uniform sampler2D uTexSampler;
uniform vec2 uInputSize;
uniform vec2 uSrcPerDst;
uniform vec2 uHalfExtent;
uniform float uRadius;
uniform float uAntiRinging;
uniform float uSigmoid;
in vec2 vTexSamplingCoord;
out vec4 outColor;

const float uKernel[64] = float[64](
    /*XFDM_KERNEL_LUT*/
);

float kernelAt(float distance) {
    float x = distance / uRadius * 63.0;
    if (x >= 63.0) return 0.0;
    int i = int(x);
    return mix(uKernel[i], uKernel[i + 1], fract(x));
}

vec3 toSigmoid(vec3 c) {
    return 0.75 - log(1.0 / clamp(c * 0.9945 + 0.0033, 0.0001, 0.9999) - 1.0) / 6.5;
}

vec3 fromSigmoid(vec3 s) {
    return (1.0 / (1.0 + exp(6.5 * (0.75 - s))) - 0.0033) / 0.9945;
}

void main() {
    vec2 position = vTexSamplingCoord * uInputSize - 0.5;
    vec2 base = floor(position);
    vec2 stretch = max(uSrcPerDst, vec2(1.0));
    vec3 sum = vec3(0.0);
    float weightSum = 0.0;
    float alpha = 0.0;
    vec3 low = vec3(1.0);
    vec3 high = vec3(0.0);
    for (int y = -8; y <= 8; y++) {
        if (abs(float(y)) > uHalfExtent.y) continue;
        for (int x = -8; x <= 8; x++) {
            if (abs(float(x)) > uHalfExtent.x) continue;
            vec2 tap = base + vec2(float(x), float(y));
            vec4 color = texture(uTexSampler, (tap + 0.5) / uInputSize);
            if ((x == 0 || x == 1) && (y == 0 || y == 1)) {
                low = min(low, color.rgb);
                high = max(high, color.rgb);
                alpha = max(alpha, color.a);
            }
            float weight = kernelAt(length((tap - position) / stretch));
            sum += weight * (uSigmoid > 0.5 ? toSigmoid(color.rgb) : color.rgb);
            weightSum += weight;
        }
    }
    vec3 result = sum / max(weightSum, 0.0001);
    if (uSigmoid > 0.5) result = fromSigmoid(result);
    result = mix(result, clamp(result, low, high), uAntiRinging);
    outColor = vec4(clamp(result, 0.0, 1.0), alpha);
}
