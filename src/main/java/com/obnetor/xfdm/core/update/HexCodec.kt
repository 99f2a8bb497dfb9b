/*
 * Decodes hex text in either case into bytes, returning null instead of throwing on bad input.
 */
package com.obnetor.xfdm.core.update

internal fun String.hexToBytes(): ByteArray? {
    // Empty input fails the regex's one-or-more rule, so it returns null too.
    if (length % 2 != 0 || !matches(Regex("^[0-9a-fA-F]+$"))) return null
    val result = ByteArray(length / 2)
    for (index in result.indices) {
        val start = index * 2
    // Each pair becomes one byte, e.g. "0aFF" gives 10 and -1, because 255 wraps when narrowed to
    // Byte.
    result[index] = substring(start, start + 2).toInt(16).toByte()
    }
    return result
}
