// Copy of the input frame.
precision mediump float;
uniform sampler2D uTexSampler;
varying vec2 vTexSamplingCoord;

void main() {
    gl_FragColor = texture2D(uTexSampler, vTexSamplingCoord);
}
