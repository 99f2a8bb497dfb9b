package com.obnetor.appupdate

import coil3.ImageLoader
import coil3.decode.Decoder
import coil3.gif.AnimatedImageDecoder
import coil3.request.Options
import okio.FileSystem
import coil3.fetch.SourceFetchResult

/**
 * Delegates decoding only for sources backed by a file on the system file system.
 */
class SystemFileDecoderFactory(
    private val delegate: Decoder.Factory = AnimatedImageDecoder.Factory(false),
) : Decoder.Factory {
    override fun create(
        result: SourceFetchResult,
        options: Options,
        imageLoader: ImageLoader,
    ): Decoder? {
        val source = result.source
        // Only sources on FileSystem.SYSTEM with a non-null fileOrNull() reach the delegate; all others
        // return null, leaving decoding to other registered factories.
        return if (source.fileSystem == FileSystem.SYSTEM && source.fileOrNull() != null) {
            delegate.create(result, options, imageLoader)
        } else {
            null
        }
    }
}
