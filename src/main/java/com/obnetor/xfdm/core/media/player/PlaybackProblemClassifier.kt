/*
 * Sorts playback failures into Skip, Breadcrumb, Warning or Error. classifyProblem returns Skip
 * first for caller-requested skips and surface errors. Otherwise it finds the first
 * PlaybackException in the cause chain and maps its startup failure kind to a disposition.
 * classifyStartupFailure gives the authorization check precedence and otherwise maps the error
 * code through startupFailureKindForErrorCode.
 */
package com.obnetor.xfdm.core.media.player

import androidx.media3.common.PlaybackException
import com.obnetor.xfdm.domain.model.play.PlaybackStartupFailureKind

fun classifyProblem(error: Throwable, shouldSkip: Boolean): PlaybackProblemDisposition {
    if (shouldSkip || isSurfaceError(error)) return PlaybackProblemDisposition.Skip

    // Walks the throwable and its causes, the error itself included, so a PlaybackException
    // wrapped at any depth is found; with none in the chain the result is Error.
    val playbackException = generateSequence(error) { it.cause }
        .filterIsInstance<PlaybackException>()
        .firstOrNull()
        ?: return PlaybackProblemDisposition.Error

    val startupFailureKind = playbackException.classifyStartupFailure()

    // This when is an expression with no else, so the compiler requires a branch for every kind;
    // adding a kind means choosing its disposition here.
    return when (startupFailureKind) {
        PlaybackStartupFailureKind.Network,
        PlaybackStartupFailureKind.Authorization,
        -> PlaybackProblemDisposition.Breadcrumb

        PlaybackStartupFailureKind.Source,
        PlaybackStartupFailureKind.Other,
        -> PlaybackProblemDisposition.Error

        PlaybackStartupFailureKind.Http -> PlaybackProblemDisposition.Warning
    }
}

// Detects errors raised while a video surface is being attached or torn down,
// either from the stack frames of the cause chain or from the cause messages.
fun isSurfaceError(error: Throwable): Boolean {
    // The sequence is lazy, so the stack frames of deeper causes are walked only until any() finds
    // a match.
    val allStackFrames = generateSequence(error) { it.cause }
        .flatMap { it.stackTrace.asSequence() }

    if (allStackFrames.any { frame ->
            frame.methodName == "setVideoOutputInternal" ||
                frame.methodName == "onSurfaceTextureDestroyed" ||
                frame.methodName == "clearVideoSurface" ||
                frame.methodName.contains("setVideoSurface", ignoreCase = true)
        }
    ) {
        return true
    }

    // Reached only when no frame matched; any message in the chain containing Surface or
    // TextureView, ignoring case, counts.
    return generateSequence(error) { it.cause }
        .any { throwable ->
            throwable.message?.contains("Surface", ignoreCase = true) == true ||
                throwable.message?.contains("TextureView", ignoreCase = true) == true
        }
}

fun PlaybackException.classifyStartupFailure(): PlaybackStartupFailureKind {
    // Checked before the error code, so an error the policy treats as authorization becomes
    // Authorization even when its code would map to Http or Network.
    if (PlaybackLoadErrorPolicy.isAuthorizationError(this)) {
        return PlaybackStartupFailureKind.Authorization
    }
    return startupFailureKindForErrorCode(errorCode)
}

fun startupFailureKindForErrorCode(errorCode: Int): PlaybackStartupFailureKind {
    // For example, ERROR_CODE_IO_BAD_HTTP_STATUS maps to Http, which classifyProblem turns into
    // Warning; ERROR_CODE_IO_NO_PERMISSION also maps to Http rather than Authorization, and
    // unlisted codes become Other.
    return when (errorCode) {
        PlaybackException.ERROR_CODE_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        -> PlaybackStartupFailureKind.Network

        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
        -> PlaybackStartupFailureKind.Http

        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        -> PlaybackStartupFailureKind.Source

        else -> PlaybackStartupFailureKind.Other
    }
}
