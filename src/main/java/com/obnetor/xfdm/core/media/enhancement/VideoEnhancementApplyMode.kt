/*
 * Kinds of apply event; the diagnostics collector counts each one separately.
 */
package com.obnetor.xfdm.core.media.enhancement

enum class VideoEnhancementApplyMode {
    Initial,
    Dynamic,
    Reprepare,
}
