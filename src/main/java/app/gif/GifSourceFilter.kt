/*
 * Rewrites bytes as they stream from the wrapped Source: after each graphicControlLabel match,
 * when offsets 1–2 of the following bytes hold a little-endian value below 2 and offset 4 is zero,
 * that value becomes 10. read tops up the shared buffer through request, finds matches with
 * indexOf and copies bytes out, so the buffer holds upstream data not yet passed to the sink.
 */
package app.gif

import math.LongMath
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.decodeHex
import okio.ForwardingSource
import okio.Source

class GifSourceFilter(source: Source) : ForwardingSource(source) {
    private val buffer = Buffer()

    private fun indexOf(string : ByteString) : Long {
        var fromIndex = -1L
        while (true) {
            fromIndex = buffer.indexOf(string[0], fromIndex + 1)
            // A candidate is skipped when the buffer cannot be filled to the pattern's length or
            // the bytes there differ.
            if (fromIndex != -1L && (!request(string.size.toLong()) || !buffer.rangeEquals(fromIndex, string))) {
                continue
            }
            return fromIndex
        }
    }

    private fun request(byteCount : Long) : Boolean {
        return if (buffer.size >= byteCount) true
        else {
            val byteCount = byteCount - buffer.size
            // Reads the shortfall once; false when upstream gives fewer bytes or returns -1 at
            // end.
            super.read(buffer, byteCount) == byteCount
        }
    }

    fun readFromBuffer(sink : Buffer, byteCount : Long) = LongMath.atLeast(buffer.read(sink, byteCount), 0L)

    override fun read(sink: Buffer, byteCount: Long) : Long {
        request(byteCount)
        val totalSize : Long = if (buffer.size == 0L) {
            if (byteCount == 0L) 0L else -1L
        } else {
            var size = 0L
            do {
                val index = indexOf(graphicControlLabel)
                if (index == -1L) break

                size += readFromBuffer(sink, index + 4)
                // Example: bytes 05 01 00 7F 00 after the match give value 1, so 05 0A 00 is
                // written, those three bytes are skipped and 7F 00 stays buffered.
                if (request(5L) && buffer[4L] == 0.toByte() && buffer[2L].toUByte().toInt() shl 8 or buffer[1L].toUByte().toInt() < 2) {
                    sink.writeByte(buffer[0L].toInt())
                    sink.writeByte(10)
                    sink.writeByte(0)
                    buffer.skip(3L)
                }
            } while (true)
            if (size < byteCount) size += readFromBuffer(sink, byteCount - size)
            if (size == 0L) -1L else size
        }

        return totalSize
    }

    companion object {
        // bytes: 00,21,f9,04
        val graphicControlLabel = "0021F904".decodeHex()
    }
}
