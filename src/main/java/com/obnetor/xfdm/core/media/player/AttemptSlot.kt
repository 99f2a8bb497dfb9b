package com.obnetor.xfdm.core.media.player

/**
 * One reserved enhancement attempt: its zero-based index and its one-based number.
 */
data class AttemptSlot(
    val attemptIndex: Int,
    val attemptNumber: Int,
)
