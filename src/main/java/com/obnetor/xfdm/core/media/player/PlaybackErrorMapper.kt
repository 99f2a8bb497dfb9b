/*
 * Maps Media3 playback errors into feedback faults with a stage, a string error code and an
 * optional HTTP status. toFeedback always runs extractHttpStatus first, so the status is kept even
 * when another branch picks the code. It then matches the error against the code sets below.
 */
package com.obnetor.xfdm.core.media.player

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import com.obnetor.xfdm.domain.model.play.BrasaNexPlaybackMode
import com.obnetor.xfdm.domain.model.play.BrasaNexStage
import java.time.Instant

/**
 * Timeouts and generic IO failures, reported as segment-stage network errors.
 */
private val networkErrorCodes = setOf(
    PlaybackException.ERROR_CODE_TIMEOUT,
    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
)

private val manifestErrorCodes = setOf(
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
)

private val decodeErrorCodes = setOf(
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
    PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED,
)

/**
 * Only bad-HTTP-status errors yield a status. The cause chain, starting at e itself, is searched
 * first, and the message is scanned only when no cause gives a code in 100..599. For example, a
 * message ending in "code 404" gives 404, while "1080p" does not match because the word boundaries
 * require exactly three digits.
 */
fun extractHttpStatus(e: PlaybackException): Int? {
    if (e.errorCode != PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) return null

    val codeFromCause = generateSequence<Throwable>(e) { it.cause }
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()
        ?.responseCode
        ?.takeIf { it in 100..599 }
    if (codeFromCause != null) return codeFromCause

    val codeFromMessage = e.message?.let { message ->
        Regex("\\b([1-5][0-9]{2})\\b").find(message)?.groupValues?.get(1)?.toIntOrNull()
    }
    return codeFromMessage?.takeIf { it in 100..599 }
}

fun toFeedback(
    e: PlaybackException,
    episodeId: Long,
    playerCode: String?,
    isHls: Boolean?,
    playbackMode: BrasaNexPlaybackMode,
    occurredAt: Instant = Instant.now(),
): PlaybackFeedbackFault {
    val httpStatus = extractHttpStatus(e)
    // Branch order matters: offline file-not-found must come before the generic file-not-found
    // case, and Cast mode overrides every error code, so a decode failure while casting becomes
    // Unknown with CAST_PLAYBACK_ERROR.
    val (stage, errorCode) = when {
        playbackMode == BrasaNexPlaybackMode.Offline &&
            e.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
            BrasaNexStage.Resolve to "OFFLINE_CACHE_MISSING"
        playbackMode == BrasaNexPlaybackMode.Cast ->
            BrasaNexStage.Unknown to "CAST_PLAYBACK_ERROR"
        e.errorCode in decodeErrorCodes ->
            BrasaNexStage.Decode to "MEDIA_ERR_DECODE"
        e.errorCode in manifestErrorCodes ->
            BrasaNexStage.Manifest to "MEDIA_ERR_SRC_NOT_SUPPORTED"
        e.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
            BrasaNexStage.Segment to "MEDIA_ERR_HTTP"
        e.errorCode in networkErrorCodes ->
            BrasaNexStage.Segment to "MEDIA_ERR_NETWORK"
        // Reached only outside Offline mode, since the first branch takes the offline case.
        e.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ->
            BrasaNexStage.Resolve to "MEDIA_ERR_NOT_FOUND"
        else ->
            BrasaNexStage.Unknown to "MEDIA_ERR_UNKNOWN"
    }
    return PlaybackFeedbackFault(
        episodeId = episodeId,
        stage = stage,
        errorCode = errorCode,
        httpStatus = httpStatus,
        playerCode = playerCode,
        isHls = isHls,
        occurredAt = occurredAt,
    )
}
