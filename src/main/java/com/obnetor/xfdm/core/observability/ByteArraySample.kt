package com.obnetor.xfdm.core.observability

/** Bytes per byte[] length: how many arrays of [length] the dump holds and their total bytes. */
data class ByteArrayLengthStat(val length: Long, val count: Long, val bytes: Long)

/** The first bytes of one byte[] of [length] bytes, shown as hex. */
class ByteArraySample(val length: Long, val prefix: ByteArray) {
    val preview: String
        get() = "len=$length " + prefix.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun describe(): String = preview
}
