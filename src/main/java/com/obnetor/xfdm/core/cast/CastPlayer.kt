package com.obnetor.xfdm.core.cast

import kotlinx.coroutines.flow.StateFlow

/**
 * Contract for a cast player: renderer discovery, then transport control of the connected
 * renderer. [sleep] blocks, unlike the suspending members.
 */
interface CastPlayer {
    val state: StateFlow<CastEngineState>

    fun startDiscovery()

    fun stopDiscovery()

    suspend fun play(request: CastPlayRequest)

    suspend fun stop()

    suspend fun reconnect()

    suspend fun pause()

    /** The position is in milliseconds. */
    suspend fun seekTo(ms: Long)

    fun sleep(ms: Long)

    fun release()
}
