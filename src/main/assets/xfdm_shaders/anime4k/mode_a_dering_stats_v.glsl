// Dering statistics, vertical: the horizontal pass's bounds widened to two pixels up and down.
precision mediump float;
uniform sampler2D uStats;
uniform vec2 uOutputSize;
varying vec2 vTexSamplingCoord;

void main() {
    float low = 1.0;
    float high = 0.0;
    for (int y = -2; y <= 2; y++) {
        vec2 bounds = texture2D(uStats, vTexSamplingCoord + vec2(0.0, float(y) / uOutputSize.y)).rg;
        low = min(low, bounds.r);
        high = max(high, bounds.g);
    }
    gl_FragColor = vec4(low, high, 0.0, 1.0);
}
