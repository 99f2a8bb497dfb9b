package transfer

/**
 * Turns a growing byte counter into a transfer rate: bytes per second between two samples.
 */
class TransferRateSampler {
    private var lastBytes: Long? = null
    private var lastMs: Long = 0L

    /**
     * Null for the first sample, or when no time passed since the previous one.
     */
    @Synchronized
    fun sample(totalBytes: Long, nowMs: Long): Long? {
        val previousBytes = lastBytes
        val previousMs = lastMs
        lastBytes = totalBytes
        lastMs = nowMs
        if (previousBytes == null || nowMs <= previousMs) return null
        return (totalBytes - previousBytes).coerceAtLeast(0L) * 1000L / (nowMs - previousMs)
    }

    @Synchronized
    fun reset() {
        lastBytes = null
        lastMs = 0L
    }
}
