/*
 * Helpers for the download runtime: classifying failures, building network requirements from the
 * Wi-Fi-only setting, and running work on a handler's looper from a coroutine.
 */
package com.obnetor.xfdm.core.media.download

import android.os.Handler
import android.os.Looper
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.exoplayer.scheduler.Requirements
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationException
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationFailure
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal fun classifyFailure(throwable: Throwable): MediaDownloadRuntimeState.Failure {
    // The chain is built by following cause links until null, so a wrapped root error is still
    // found.
    val chain = generateSequence(throwable, Throwable::unwrapCause).toList()
    // An authorization exception anywhere in the chain wins over every other check, and its reason
    // is mapped one-to-one.
    chain.filterIsInstance<MediaAuthorizationException>().firstOrNull()?.let { authorizationFailure ->
        return when (authorizationFailure.reason) {
            MediaAuthorizationFailure.RateLimited -> MediaDownloadRuntimeState.Failure.RateLimited
            MediaAuthorizationFailure.RevisionChanged -> MediaDownloadRuntimeState.Failure.RevisionChanged
            MediaAuthorizationFailure.SourceGone -> MediaDownloadRuntimeState.Failure.Source
            MediaAuthorizationFailure.Unavailable -> MediaDownloadRuntimeState.Failure.Network
            MediaAuthorizationFailure.Rejected -> MediaDownloadRuntimeState.Failure.Authorization
        }
    }
    // Order matters: cache-write errors count as Storage before contract or HTTP errors are
    // considered.
    if (chain.any { it is CacheDataSink.CacheDataSinkException }) {
        return MediaDownloadRuntimeState.Failure.Storage
    }
    if (chain.any { it is Mp4DownloadContractException }) {
        return MediaDownloadRuntimeState.Failure.Source
    }
    val httpFailure = chain.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
    if (httpFailure != null) {
        // For example, 403 maps to Authorization, 429 to RateLimited, and 404 or 500 to Source.
        return when (httpFailure.responseCode) {
            401, 403 -> MediaDownloadRuntimeState.Failure.Authorization
            429 -> MediaDownloadRuntimeState.Failure.RateLimited
            else -> MediaDownloadRuntimeState.Failure.Source
        }
    }
    // Any other HTTP or I/O error in the chain counts as Network; everything else falls through to
    // Unexpected.
    if (chain.any { it is HttpDataSource.HttpDataSourceException || it is IOException }) {
        return MediaDownloadRuntimeState.Failure.Network
    }
    return MediaDownloadRuntimeState.Failure.Unexpected
}

/**
 * Wi-Fi-only requires an unmetered network, while otherwise any connected network is enough.
 */
internal fun requirementsFor(wifiOnly: Boolean): Requirements {
    val networkType = if (wifiOnly) {
        Requirements.NETWORK_UNMETERED
    } else {
        Requirements.NETWORK
    }
    return Requirements(networkType)
}

/**
 * Blocked only when Wi-Fi-only is on and the current network is metered.
 */
internal fun isMeteredBlocked(
    wifiOnly: Boolean,
    unmetered: Boolean
): Boolean = wifiOnly && !unmetered

private fun Throwable.unwrapCause(): Throwable? = cause

// Runs the block on the handler's looper, directly when already on it.
internal suspend fun <T> Handler.runOnLooper(block: () -> T): T {
    // Already on the looper thread, so the block runs inline instead of being posted.
    if (Looper.myLooper() == looper) {
        return block()
    }
    // runCatching sends any exception from the block back to the suspended caller as a failure.
    return suspendCancellableCoroutine { continuation ->
        val posted = post {
            continuation.resumeWith(runCatching { block() })
        }
        // post returns false once the looper has quit, so the caller gets an IllegalStateException
        // instead of waiting forever.
        if (!posted) {
            continuation.resumeWithException(
                IllegalStateException("Handler looper has quit")
            )
        }
    }
}
