package usecase

import app.cast.session.CastDevice
import app.cast.session.CastMediaMetadata
import app.cast.session.CastRepository
import app.cast.session.CastResult
import app.cast.session.CastSession
import kotlinx.coroutines.flow.Flow

/* One step of casting each, over the one CastRepository (CastFactory hands them out). */

class CastDeviceStore(private val repository: CastRepository) {
    fun observe(): Flow<List<CastDevice>> = repository.observeDevices()
}

class CastSessionStore(private val repository: CastRepository) {
    fun observe(): Flow<CastSession> = repository.observeSession()
}

/** Starts renderer discovery. */
class StartCastDiscovery(private val repository: CastRepository) {
    fun start() = repository.startDiscovery()
}

/** Stops renderer discovery. */
class StopCastDiscovery(private val repository: CastRepository) {
    fun stop() = repository.stopDiscovery()
}

/** Casts an episode to a device. */
class CastToDevice(private val repository: CastRepository) {
    suspend fun connect(deviceId: String, episodeId: Long, metadata: CastMediaMetadata, startPositionMs: Long): CastResult =
        repository.castTo(deviceId, episodeId, metadata, startPositionMs)
}

class PauseCast(private val repository: CastRepository) {
    suspend fun pause() = repository.pause()
}

class ResumeCast(private val repository: CastRepository) {
    suspend fun resume() = repository.resume()
}

class SeekCast(private val repository: CastRepository) {
    suspend fun seek(positionMs: Long) = repository.seek(positionMs)
}

/** Stops what the device plays. */
class StopCast(private val repository: CastRepository) {
    suspend fun stop() = repository.stop()
}

/** Releases the cast client. */
class ReleaseCastClient(private val repository: CastRepository) {
    fun release() = repository.release()
}
