// The copy pass's output, unchanged.
precision mediump float;
uniform sampler2D uTexSampler;
varying vec2 vTexSamplingCoord;

void main() {
    gl_FragColor = texture2D(uTexSampler, vTexSamplingCoord);
}
