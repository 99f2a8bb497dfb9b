/*
 * Casting to a local renderer: discovery is started and stopped, a cast begins from a start
 * position, the renderer is then controlled, and the session and device list arrive as flows.
 */
package app.cast.session

import kotlinx.coroutines.flow.Flow

/** Casting to a renderer on the local network. */
interface CastRepository {
    fun startDiscovery()

    fun stopDiscovery()

    /**
     * A failed start comes back as CastResult.Failure with its CastError.
     */
    suspend fun castTo(deviceId: String, episodeId: Long, metadata: CastMediaMetadata, startPositionMs: Long): CastResult

    suspend fun pause()

    suspend fun resume()

    suspend fun seek(positionMs: Long)

    suspend fun stop()

    fun disconnect(positionMs: Long)

    fun release()

    fun observeSession(): Flow<CastSession>

    fun observeDevices(): Flow<List<CastDevice>>
}
