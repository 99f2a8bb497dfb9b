/*
 * Casts an episode by first obtaining a playback envelope from the remote episode source and then
 * handing its URL to the cast engine. Envelope requests carry the client session token, and a
 * session rejection triggers one refresh and retry. A successful play records the envelope's
 * episode id in a state flow. observeSession combines that flow with engine state into session
 * snapshots. Stop, disconnect and release clear the recorded id.
 */
package com.obnetor.xfdm.data.repository.cast

import app.cast.session.CastDevice
import app.cast.session.CastError
import app.cast.session.CastMediaMetadata
import app.cast.session.CastRepository
import app.cast.session.CastResult
import app.cast.session.CastSession
import app.clienttrust.ClientTrustState
import com.obnetor.xfdm.core.cast.CastEnginePlayback
import com.obnetor.xfdm.core.cast.CastPlayException
import com.obnetor.xfdm.core.cast.CastPlayRequest
import com.obnetor.xfdm.core.cast.CastPlayer
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.data.supabase.play.CastEnvelopeResult
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackFailure
import com.obnetor.xfdm.data.supabase.play.EpisodeRemoteSource
import com.obnetor.xfdm.domain.model.cast.CastPlaybackStatus
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

@Singleton
class CastRepositoryImpl @Inject constructor(
    private val remote: EpisodeRemoteSource,
    private val clientSessionProvider: StatusSource,
    private val castClient: CastPlayer,
) : CastRepository {

    /**
     * Episode id of the last successful castTo, or null after stop, disconnect or release;
     * observeSession hides it whenever no device is connected.
     */
    private val session = kotlinx.coroutines.flow.MutableStateFlow<Long?>(null)

    override fun startDiscovery() = castClient.startDiscovery()

    override fun stopDiscovery() = castClient.stopDiscovery()

    override suspend fun castTo(
        deviceId: String,
        episodeId: Long,
        metadata: CastMediaMetadata,
        startPositionMs: Long,
    ): CastResult {
        // A failed envelope never reaches the engine; its reason is mapped directly to a
        // CastError.
        when (val issued = issueCast(episodeId)) {
            is CastEnvelopeResult.Failure ->
                return CastResult.Failure(PlaybackFailureMapper.toCastError(issued.reason))
            is CastEnvelopeResult.Success -> {
                val envelope = issued.envelope
                try {
                    // Negative start positions are clamped, so -500 is sent as 0.
                    castClient.play(
                        CastPlayRequest(
                            deviceId = deviceId,
                            uri = envelope.url,
                            title = metadata.title,
                            episodeLabel = metadata.episodeLabel,
                            artworkUrl = metadata.artworkUrl,
                            mimeType = envelope.mimeType,
                            startPositionMs = startPositionMs.coerceAtLeast(0L),
                        ),
                    )
                    // Remember which episode is being cast; the engine reports the connection itself.
                    session.value = envelope.episodeId
                    return CastResult.Success
                } catch (error: CancellationException) {
                    // Cancellation is rethrown ahead of the broader catches so it propagates
                    // instead of turning into a Failure result.
                    throw error
                } catch (error: CastPlayException) {
                    // A cast engine failure is reported as a repository result.
                    return CastResult.Failure(PlaybackFailureMapper.toCastError(error))
                } catch (error: Exception) {
                    // Placed after the CastPlayException clause, so only other exceptions from
                    // play land here.
                    return CastResult.Failure(CastError.Unexpected)
                }
            }
        }
    }

    override suspend fun pause() {
        // pause, resume and seek discard any engine failure, so callers get no signal that the
        // command failed.
        runCatching { castClient.pause() }
    }

    override suspend fun resume() {
        runCatching { castClient.reconnect() }
    }

    override suspend fun seek(positionMs: Long) {
        runCatching { castClient.seekTo(positionMs) }
    }

    override suspend fun stop() {
        runCatching { castClient.stop() }
        // Cleared even when the engine's stop failed, because runCatching swallowed the failure.
        session.value = null
    }

    override fun disconnect(positionMs: Long) {
        // Unlike stop, this call is not wrapped, so an engine exception reaches the caller before
        // the id is cleared.
        castClient.sleep(positionMs)
        session.value = null
    }

    override fun release() {
        castClient.release()
        session.value = null
    }

    /**
     * combine re-emits whenever either the engine state or the recorded id changes. If the
     * connected id is absent from the device list, the snapshot reports connected with a null
     * device.
     */
    override fun observeSession(): Flow<CastSession> = combine(
        castClient.state,
        session,
    ) { engine, castEpisodeId ->
        val device = engine.devices.firstOrNull { it.deviceId == engine.connectedDeviceId }
            ?.let { CastDevice(id = it.deviceId, name = it.friendlyName) }
        // The cast episode is only reported while a device is connected.
        val connected = engine.connectedDeviceId != null
        CastSession(
            connected = connected,
            device = device,
            episodeId = if (connected) castEpisodeId else null,
            playback = when (engine.playback) {
                // One-to-one translation of engine playback states into domain states.
                CastEnginePlayback.Idle -> CastPlaybackStatus.Idle
                CastEnginePlayback.Buffering -> CastPlaybackStatus.Buffering
                CastEnginePlayback.Playing -> CastPlaybackStatus.Playing
                CastEnginePlayback.Paused -> CastPlaybackStatus.Paused
                CastEnginePlayback.Stopped -> CastPlaybackStatus.Stopped
                CastEnginePlayback.Error -> CastPlaybackStatus.Error
            },
            positionMs = engine.positionMs,
            durationMs = engine.durationMs,
            discovering = engine.discovering,
        )
    }

    override fun observeDevices(): Flow<List<CastDevice>> =
        castClient.state.map { engine -> engine.devices.map { CastDevice(id = it.deviceId, name = it.friendlyName) } }

    // Falls back to Unavailable when the client session status cannot be read.
    private suspend fun clientSessionStatus(refresh: Boolean): ClientTrustState =
        try {
            clientSessionProvider.fetchStatus(refresh)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any non-cancellation failure is treated as not Ready, so callers proceed without a
            // token.
            ClientTrustState.Unavailable()
        }

    // Fetch the cast envelope with the current client session token, and when the backend rejects it
    // because that token is missing or expired, refresh the client session once and retry.
    private suspend fun issueCast(episodeId: Long): CastEnvelopeResult {
        // The first attempt uses the cached status; any state other than Ready sends a null token.
        val sessionToken = (clientSessionStatus(refresh = false) as? ClientTrustState.Ready)?.session?.token?.token
        val first = issueOnce(episodeId, sessionToken)
        // Success, or a failure such as RecoverableTransport, is returned as is. Only
        // ClientSessionRequired or ClientSessionExpired continues to the refresh.
        if (first !is CastEnvelopeResult.Failure ||
            first.reason !in CAST_CLIENT_SESSION_FAILURES
        ) {
            return first
        }
        // If the refreshed status still isn't Ready, the original failure is returned. This caps
        // the remote calls at two per castTo.
        val refreshed = clientSessionStatus(refresh = true) as? ClientTrustState.Ready ?: return first
        return issueOnce(episodeId, refreshed.session.token.token)
    }

    private suspend fun issueOnce(episodeId: Long, clientSessionToken: String?): CastEnvelopeResult {
        return try {
            remote.issueCast(episodeId, clientSessionToken)
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            // Transport errors map to RecoverableTransport. That reason is outside the session
            // failure set, so it never triggers a token refresh.
            CastEnvelopeResult.Failure(AndroidPlaybackFailure.RecoverableTransport)
        } catch (error: Exception) {
            CastEnvelopeResult.Failure(AndroidPlaybackFailure.Unexpected)
        }
    }

    private companion object {
        /**
         * Envelope failure reasons that make issueCast refresh the client session and retry once.
         */
        val CAST_CLIENT_SESSION_FAILURES = setOf(
            AndroidPlaybackFailure.ClientSessionRequired,
            AndroidPlaybackFailure.ClientSessionExpired,
        )
    }
}
