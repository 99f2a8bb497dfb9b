/*
 * Lists the two play-progress checkpoint triggers: Threshold and DurationResolved.
 */
package com.obnetor.xfdm.data.local.profile

enum class PlayProgressCheckpointTrigger {
    Threshold,
    DurationResolved
}
