/*
 * Helpers for heap dump reports: turning out-of-memory text into an exception, and formatting byte
 * counts as megabytes.
 */
package com.obnetor.xfdm.core.observability

import java.util.Locale

object HeapDumpSupport {
    /**
     * Each non-blank line becomes a frame with kind as the class, the line cut to 240 chars as the
     * method, file "oom" and a 1-based line number. The message keeps at most 900 chars.
     */
    fun toOomException(kind: String, text: String): HeapDumpSummaryException {
        val frameTexts = text.split('\n').filter(String::isNotBlank)
        val exception = HeapDumpSummaryException(text.take(900))
        exception.stackTrace = frameTexts.mapIndexed { index, line ->
            StackTraceElement(kind, line.take(240), "oom", index + 1)
        }.toTypedArray()
        return exception
    }

    fun formatMegabytes(bytes: Long): String {
        val megabytes = bytes.toDouble() / 1_048_576.0
        // 15.9 MB prints "15" because it is truncated, and 1_572_864 bytes prints "1.5".
        // Locale.ROOT fixes the decimal separator as a dot.
        return if (megabytes >= 10.0) {
            megabytes.toLong().toString()
        } else {
            String.format(Locale.ROOT, "%.1f", megabytes)
        }
    }
}
