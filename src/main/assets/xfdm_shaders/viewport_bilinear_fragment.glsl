#version 300 es
// Viewport resample with the texture's linear filter.
precision mediump float;
uniform sampler2D uTexSampler;
in vec2 vTexSamplingCoord;
out vec4 outColor;

void main() {
    outColor = texture(uTexSampler, vTexSamplingCoord);
}
