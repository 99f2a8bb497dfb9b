/*
 * Holds a heap dump's totals, top classes, byte[] statistics, samples and retainers, and renders
 * them as multi-line text. Megabyte figures go through HeapDumpSupport.formatMegabytes.
 */
package com.obnetor.xfdm.core.observability

data class HeapDumpSummary(
    val totalObjects: Long,
    val totalBytes: Long,
    val topClasses: List<HeapClassUsage>,
    val byteArrayLengths: List<ByteArrayLengthStat> = emptyList(),
    val byteArraySamples: List<ByteArraySample> = emptyList(),
    val retainers: List<String> = emptyList(),
) {
    /**
     * The first line reads like "objects=120 shallow=3.5M". topN limits only the class lines;
     * every byte[] length stat, sample and retainer is printed, and retainers are numbered from 1.
     */
    fun format(topN: Int = 40): String = buildString {
        append("objects=")
        append(totalObjects)
        append(" shallow=")
        append(formatMegabytes(totalBytes))
        append('M')
        // All lengths share one line after the header, each written as length x count = megabytes.
        if (byteArrayLengths.isNotEmpty()) {
            append("\nbyte[] lengths:")
            byteArrayLengths.forEach { stat ->
                append(' ')
                append(stat.length)
                append('x')
                append(stat.count)
                append('=')
                append(formatMegabytes(stat.bytes))
                append('M')
            }
        }
        topClasses.take(topN).forEach { item ->
            append('\n')
            append(item.className)
            append(' ')
            append(item.instances)
            append(' ')
            append(formatMegabytes(item.bytes))
            append('M')
        }
        byteArraySamples.forEach { sample ->
            append("\nsample ")
            append(sample.preview)
        }
        retainers.forEachIndexed { index, retainer ->
            append("\nretainer ")
            append(index + 1)
            append(": ")
            append(retainer)
        }
    }

    private fun formatMegabytes(bytes: Long): String =
        HeapDumpSupport.formatMegabytes(bytes)

    companion object
}
