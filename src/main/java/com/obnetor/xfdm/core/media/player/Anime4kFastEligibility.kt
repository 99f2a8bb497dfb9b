/*
 * Carries an Anime4K fast-path decision: an optional bypass reason and texture byte estimate, the
 * restore and fast flags, and the graph variant.
 */
package com.obnetor.xfdm.core.media.player

import com.obnetor.xfdm.core.media.VideoEnhancementBypassReason

data class Anime4kFastEligibility(
    val bypassReason: VideoEnhancementBypassReason?,
    val estimatedTextureBytes: Long? = null,
    val useRestore: Boolean = false,
    val useFast: Boolean = false,
    val graphVariant: Anime4kFastGraphVariant = Anime4kFastGraphVariant.UpscaleS,
)
