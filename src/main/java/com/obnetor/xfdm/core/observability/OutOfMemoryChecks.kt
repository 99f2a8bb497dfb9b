/*
 * Provides a heap-budget guard and a bounded search for OutOfMemoryError along a throwable's cause
 * chain.
 */
package com.obnetor.xfdm.core.observability

internal fun exceedsHeapBudget(
    usedHeapBytes: Long,
    maxHeapBytes: Long,
    forceCapture: Boolean,
): Boolean {
    if (forceCapture || maxHeapBytes <= 0L) return false
    val reserveBytes = 64L * 1024L * 1024L
    // For example, a max of 100 MiB trips at 264 MiB used.
    return usedHeapBytes >= maxHeapBytes * 2L + reserveBytes
}

internal fun hasOutOfMemory(throwable: Throwable): Boolean {
    var cursor: Throwable? = throwable
    // Checks the throwable and at most 15 causes, so a cyclic chain still ends.
    repeat(16) {
        if (cursor == null) return false
        if (cursor is OutOfMemoryError) return true
        cursor = cursor?.cause
    }
    return false
}
