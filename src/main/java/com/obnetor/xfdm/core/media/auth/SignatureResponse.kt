/*
 * Helpers that turn JSON answers to media requests into signature rejections. The OkHttp factory
 * extension installs a content-type predicate so that a JSON response fails at open.
 * ReauthorizingDataSource uses rejectionFor to turn a JSON response into a synthetic 401, whether
 * the predicate rejected it or hasJsonContentType found it in the headers, and handles it like a
 * real 401.
 */
package com.obnetor.xfdm.core.media.auth

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.IOException

internal fun rejectionFor(dataSpec: DataSpec, headers: Map<String, List<String>>) =
    HttpDataSource.InvalidResponseCodeException(
        401,
        null,
        IOException("non-media JSON response treated as a signature rejection"),
        headers,
        dataSpec,
        ByteArray(0),
    )

/**
 * Only the first header named Content-Type, in any letter case, and its first value are checked; a
 * missing header or an empty value list gives false.
 */
internal fun hasJsonContentType(headers: Map<String, List<String>>): Boolean =
    headers.entries
        .firstOrNull { (name, _) -> name.equals("Content-Type", ignoreCase = true) }
        ?.value
        ?.firstOrNull()
        ?.let(::isJsonContentType)
        ?: false

internal fun OkHttpDataSource.Factory.withNonMediaPredicate(): OkHttpDataSource.Factory =
    setContentTypePredicate(::isNonJsonContentType)

internal fun isNonJsonContentType(contentType: String): Boolean =
    !isJsonContentType(contentType)
