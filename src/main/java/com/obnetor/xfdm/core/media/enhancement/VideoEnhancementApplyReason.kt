/*
 * Causes attached to an apply event, kept as the last apply reason.
 */
package com.obnetor.xfdm.core.media.enhancement

enum class VideoEnhancementApplyReason {
    Source,
    User,
    Viewport,
    Degrade,
}
