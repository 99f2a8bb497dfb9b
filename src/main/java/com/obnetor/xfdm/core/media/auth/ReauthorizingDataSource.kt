/*
 * Wraps a media DataSource so that a signed URL rejected with 401 or 403, or answered with JSON,
 * is renewed and reopened once. open asks the coordinator which URL to use and, after a rejection,
 * asks it what to do next; the answer leads to one retry, a typed MediaAuthorizationException, or
 * the original error. openUrl records the URL actually opened, and read reports that URL to the
 * coordinator when the first body bytes arrive. The optional listener hears the outcome of each
 * managed rejection.
 */
package com.obnetor.xfdm.core.media.auth

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener

/**
 * Re-authorizes a signed URL in place when the upstream rejects it with 401/403 or answers with
 * a JSON body.
 */
class ReauthorizingDataSource(
    private val upstream: DataSource,
    private val coordinator: MediaAuthorizationCoordinator,
    private val listener: MediaAuthListener?,
) : DataSource {
    /**
     * Each created source wraps a new upstream source but shares the one coordinator and listener.
     */
    class Factory(
        private val upstream: DataSource.Factory,
        private val coordinator: MediaAuthorizationCoordinator,
        private val listener: MediaAuthListener? = null,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            ReauthorizingDataSource(upstream.createDataSource(), coordinator, listener)
    }

    /**
     * URL passed to the upstream by the latest openUrl, which is the renewed one after a retry; it
     * is null after close, so read then reports nothing.
     */
    private var currentUrl: String? = null
    /** Whether the current source has produced body bytes. */
    private var readStarted = false

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    /**
     * Notifies the listener of a reauthorization outcome; a throwing listener is ignored.
     */
    private fun notifyListener(status: Int, refreshed: Boolean) {
        val current = listener ?: return
        runCatching { current.onAuthorizationChanged(status, refreshed) }
    }

    override fun open(dataSpec: DataSpec): Long {
        // Reset on every open so that resumeTransfer fires once per open.
        readStarted = false
        val originalUrl = dataSpec.uri.toString()
        val opened = coordinator.urlForOpen(originalUrl)
        try {
            return openUrl(dataSpec, opened)
        } catch (error: HttpDataSource.InvalidResponseCodeException) {
            // Other status codes pass through unchanged; the synthetic 401 built for JSON
            // responses also reaches this branch.
            if (error.responseCode != 401 && error.responseCode != 403) throw error
            return when (val state = coordinator.onRejected(opened)) {
                is MediaAuthState.AuthFresh -> {
                    // The rejected connection is closed before reuse, and a failure while closing
                    // must not hide the retry.
                    runCatching { upstream.close() }
                    // Only one retry is made: if the renewed URL also fails, even with a 401, the
                    // listener hears false and that error propagates.
                    try {
                        openUrl(dataSpec, state.url).also { notifyListener(error.responseCode, true) }
                    } catch (retryError: Throwable) {
                        notifyListener(error.responseCode, false)
                        throw retryError
                    }
                }
                is MediaAuthState.AuthFailed -> {
                    notifyListener(error.responseCode, false)
                    throw MediaAuthorizationException(state.reason, state.retryAfterSeconds, error)
                }
                // The budget is exhausted; the original failure stands.
                MediaAuthState.BudgetSpent -> {
                    notifyListener(error.responseCode, false)
                    throw error
                }
                // Unmanaged URLs are not renewed; the original failure stands.
                MediaAuthState.AuthUnmanaged -> throw error
            }
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val bytesRead = upstream.read(buffer, offset, length)
        // Only a positive count is treated as body data, so 0 or the end-of-input result never
        // triggers resumeTransfer.
        if (bytesRead > 0 && !readStarted) {
            // Byte zero has been delivered.
            readStarted = true
            currentUrl?.let(coordinator::resumeTransfer)
        }
        return bytesRead
    }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): MutableMap<String, MutableList<String>> = upstream.responseHeaders

    override fun close() {
        // Cleared first so the URL is dropped even if upstream.close throws.
        currentUrl = null
        upstream.close()
    }

    private fun openUrl(dataSpec: DataSpec, url: String): Long {
        currentUrl = url
        // An unchanged URL reuses the caller's spec; a renewed URL keeps the position, length and
        // headers and swaps only the URI.
        val effectiveSpec = if (url == dataSpec.uri.toString()) dataSpec else dataSpec.withUri(Uri.parse(url))
        val bytesToRead = try {
            upstream.open(effectiveSpec)
        } catch (error: HttpDataSource.InvalidContentTypeException) {
            // A JSON response is treated as a signature rejection and reported like a 401.
            if (!isJsonContentType(error.contentType)) throw error
            throw rejectionFor(effectiveSpec, emptyMap())
        }
        val headers = upstream.responseHeaders
        // Catches a JSON response that opened without error; the connection is closed before the
        // synthetic 401 is thrown with these headers.
        if (hasJsonContentType(headers)) {
            runCatching { upstream.close() }
            throw rejectionFor(effectiveSpec, headers)
        }
        return bytesToRead
    }
}
