/*
 * Holds a play progress input and the epoch-millis time it was saved.
 */
package com.obnetor.xfdm.data.local.profile

import app.brasanex.SetPlayProgressInput

data class PendingPlayProgress(
    val input: SetPlayProgressInput,
    val savedAtEpochMillis: Long,
)
