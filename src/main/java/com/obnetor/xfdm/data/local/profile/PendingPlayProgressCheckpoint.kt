/*
 * Holds a saved play progress input with its save time, checkpoint trigger and playback
 * generation.
 */
package com.obnetor.xfdm.data.local.profile

import app.brasanex.SetPlayProgressInput

data class PendingPlayProgressCheckpoint(
    val input: SetPlayProgressInput,
    val savedAtEpochMillis: Long,
    val trigger: PlayProgressCheckpointTrigger,
    val playbackGeneration: Long,
)
