// Downscale to the next stage's size with the input's linear filter.
precision mediump float;
uniform sampler2D uMain;
varying vec2 vTexSamplingCoord;

void main() {
    gl_FragColor = texture2D(uMain, vTexSamplingCoord);
}
