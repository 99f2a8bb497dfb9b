package com.obnetor.xfdm.core.media.player

/** Describes how VideoEffects changes must be applied to the live Media3 player. */
enum class VideoEffectsPipelineAction {
    /**
     * Skip means the change needs no work on the live player.
     */
    Skip,
    Apply,
    RecreateArmed,
    RecreateUnarmed,
}
