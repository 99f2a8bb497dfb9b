#version 300 es
// Viewport resample: full-frame quad (aFramePosition in normalized device coordinates).
in vec4 aFramePosition;
out vec2 vTexSamplingCoord;

void main() {
    gl_Position = aFramePosition;
    vTexSamplingCoord = aFramePosition.xy * 0.5 + 0.5;
}
