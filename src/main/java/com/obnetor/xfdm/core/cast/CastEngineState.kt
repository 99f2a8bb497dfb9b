/*
 * Holds one immutable snapshot of cast state. The defaults describe an idle engine with no
 * devices, no connection, no progress and no error.
 */
package com.obnetor.xfdm.core.cast

data class CastEngineState(
    val devices: List<CastDeviceInfo> = emptyList(),
    val discovering: Boolean = false,
    val connectedDeviceId: String? = null,
    val playback: CastEnginePlayback = CastEnginePlayback.Idle,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val lastError: CastEngineError? = null,
)
