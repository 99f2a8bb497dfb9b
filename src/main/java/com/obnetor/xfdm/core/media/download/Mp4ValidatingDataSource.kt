/*
 * Wraps an upstream media3 DataSource and checks every opened response against the size registered
 * for its cache key, then passes reads through unchanged. open adds If-Range to resumed requests
 * and validates Content-Range, Content-Length and total size, closing upstream and throwing
 * Mp4DownloadContractException on any mismatch. A strong ETag or a Last-Modified value is stored
 * as the validator for later resumes.
 */
package com.obnetor.xfdm.core.media.download

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

@OptIn(UnstableApi::class)
internal class Mp4ValidatingDataSource(
    private val upstream: DataSource,
    private val contracts: Mp4DownloadContractRegistry,
) : DataSource {
    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    /**
     * Both the stable key and a registered length must exist before any network request is made.
     */
    override fun open(dataSpec: DataSpec): Long {
        val cacheKey = dataSpec.key
            ?: throw Mp4DownloadContractException(Mp4DownloadContractException.Reason.MissingStableKey)
        val contract = contracts.getEntry(cacheKey)
            ?: throw Mp4DownloadContractException(Mp4DownloadContractException.Reason.MissingSize)

        // If-Range is sent only when resuming past byte 0 with a stored validator; if the resource
        // has changed, it comes back without Content-Range and is rejected below.
        val rangedSpec = contract.ifRange
            ?.takeIf { dataSpec.position > 0L }
            ?.let { dataSpec.withAdditionalHeaders(mapOf("If-Range" to it)) }
            ?: dataSpec
        val openedBytes = upstream.open(rangedSpec)
        val headers = upstream.responseHeaders
        val contentRange = HttpUtils.findHeaderValue(headers, "Content-Range")
        if (dataSpec.position > 0L && contentRange == null) {
            runCatching { upstream.close() }
            throw Mp4DownloadContractException(Mp4DownloadContractException.Reason.InvalidRangeResponse)
        }
        val parsedRange = contentRange?.let(HttpUtils::parseContentRange)
        // With expectedBytes 1000 and position 400, "bytes 400-999/1000" passes, while a range
        // that starts elsewhere or ends at 1000 or later fails.
        if (contentRange != null &&
            (
                parsedRange == null ||
                    parsedRange.start != dataSpec.position ||
                    parsedRange.end >= contract.expectedBytes
                )
        ) {
            runCatching { upstream.close() }
            throw Mp4DownloadContractException(Mp4DownloadContractException.Reason.InvalidRangeResponse)
        }
        val headerLength = HttpUtils.findHeaderValue(headers, "Content-Length")?.toLongOrNull()
        val rangedLength = parsedRange?.let { it.end - it.start + 1L }
        // For range 400-999 the length is 600; a differing Content-Length fails, and a missing one
        // is accepted.
        if (parsedRange != null && headerLength != null && headerLength != rangedLength) {
            runCatching { upstream.close() }
            throw Mp4DownloadContractException(Mp4DownloadContractException.Reason.InvalidRangeResponse)
        }
        // The total comes from after the last slash of Content-Range; Content-Length is used only
        // for a full response from position 0.
        val responseLength =
            contentRange?.substringAfterLast('/')?.toLongOrNull()
                ?: headerLength.takeIf { dataSpec.position == 0L }
        if (responseLength != contract.expectedBytes) {
            runCatching { upstream.close() }
            throw Mp4DownloadContractException(
                if (responseLength == null) {
                    Mp4DownloadContractException.Reason.MissingResponseLength
                } else {
                    Mp4DownloadContractException.Reason.ContentLengthChanged
                },
            )
        }
        // The elvis chain consults Last-Modified only when there is no usable strong ETag, and
        // weak validators are skipped.
        HttpUtils.findHeaderValue(headers, "ETag")
            ?.takeIf { it.isNotBlank() && !it.startsWith("W/") }
            ?.let { contracts.setValidator(cacheKey, it) }
            ?: HttpUtils.findHeaderValue(headers, "Last-Modified")
                ?.takeIf(String::isNotBlank)
                ?.let { contracts.setValidator(cacheKey, it) }
        return openedBytes
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        upstream.read(buffer, offset, length)

    override fun getUri() = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        upstream.close()
    }

    /**
     * Every created source shares the same registry.
     */
    class Factory(
        private val upstream: DataSource.Factory,
        private val contracts: Mp4DownloadContractRegistry,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            Mp4ValidatingDataSource(upstream.createDataSource(), contracts)
    }
}
