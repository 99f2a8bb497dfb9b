/*
 * Fourteen values naming why video enhancement is bypassed, from unknown input and size or scale
 * limits to HDR, failures and performance.
 */
package com.obnetor.xfdm.core.media

enum class VideoEnhancementBypassReason {
    InputUnknown,
    FrameRateUnknown,
    FrameRateTooHigh,
    Hdr,
    NotUpscaling,
    ScaleTooLarge,
    InputTooLarge,
    OutputTooLarge,
    TextureBudget,
    DeviceLimit,
    ShaderFailure,
    CasFailure,
    EnhancementUnavailable,

    Performance,
}
