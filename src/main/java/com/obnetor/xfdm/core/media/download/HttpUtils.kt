/*
 * Provides HTTP header helpers: a case-insensitive lookup that returns a header's first value, and
 * a Content-Range parser.
 */
package com.obnetor.xfdm.core.media.download

internal data class ByteRange(val start: Long, val end: Long)

internal object HttpUtils {
    fun findHeaderValue(headers: Map<String, List<String>>, name: String): String? {
        return headers.entries.firstOrNull { (headerName, _) ->
            headerName.equals(name, ignoreCase = true)
        }?.value?.firstOrNull()
    }

    fun parseContentRange(value: String): ByteRange? {
        // "bytes 0-99/1000" gives ByteRange(0, 99). A missing "bytes " prefix, a non-numeric bound
        // or start > end gives null.
        val range = value.substringAfter("bytes ", "").substringBefore('/')
        val parts = range.split('-', limit = 2)
        val start = parts.getOrNull(0)?.toLongOrNull() ?: return null
        val end = parts.getOrNull(1)?.toLongOrNull() ?: return null
        return if (start <= end) ByteRange(start, end) else null
    }
}
