// Contrast-adaptive sharpen: each pixel is pushed away from its four neighbours, less where the
// local contrast is already high. uSharpness 0..1, uTexelSize = 1 / input size.
precision mediump float;
uniform sampler2D uTexSampler;
uniform vec2 uTexelSize;
uniform float uSharpness;
varying vec2 vTexSamplingCoord;

void main() {
    vec4 center = texture2D(uTexSampler, vTexSamplingCoord);
    vec3 e = center.rgb;
    vec3 b = texture2D(uTexSampler, vTexSamplingCoord - vec2(0.0, uTexelSize.y)).rgb;
    vec3 h = texture2D(uTexSampler, vTexSamplingCoord + vec2(0.0, uTexelSize.y)).rgb;
    vec3 d = texture2D(uTexSampler, vTexSamplingCoord - vec2(uTexelSize.x, 0.0)).rgb;
    vec3 f = texture2D(uTexSampler, vTexSamplingCoord + vec2(uTexelSize.x, 0.0)).rgb;
    vec3 low = min(min(min(d, e), min(f, b)), h);
    vec3 high = max(max(max(d, e), max(f, b)), h);
    vec3 amount = sqrt(clamp(min(low, 1.0 - high) / max(high, vec3(0.0001)), 0.0, 1.0));
    vec3 weight = -amount / mix(8.0, 5.0, clamp(uSharpness, 0.0, 1.0));
    vec3 color = (e + (b + d + f + h) * weight) / (1.0 + 4.0 * weight);
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), center.a);
}
