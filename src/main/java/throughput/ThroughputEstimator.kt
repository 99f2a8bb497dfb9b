/*
 * Estimates a per-second rate from a growing counter sampled with nanosecond timestamps. addSample
 * stores paired deques of times and values and trims them to a sliding window. A drop in the value
 * or in the time clears all state. No rate is returned until the counter has risen once and the
 * kept samples span at least minSpanNanos.
 */
package throughput

class ThroughputEstimator(
    private val windowNanos: Long = 2_000_000_000L,
    private val minSpanNanos: Long = 400_000_000L,
) {
    init {
        require(windowNanos > 0L)
        require(minSpanNanos in 1L..windowNanos)
    }

    private val timestamps = ArrayDeque<Long>()
    private val values = ArrayDeque<Long>()
    private var sawIncrease = false

    fun reset() {
        timestamps.clear()
        values.clear()
        sawIncrease = false
    }

    fun addSample(value: Long, timestampNanos: Long): Long? {
        val nextValue = value.coerceAtLeast(0L)
        val lastTimestamp = timestamps.lastOrNull()
        val lastValue = values.lastOrNull()

        val counterResetOrClockReset =
            lastTimestamp != null &&
                lastValue != null &&
                (nextValue < lastValue || timestampNanos < lastTimestamp)

        if (counterResetOrClockReset) {
            reset()
        }

        if (timestamps.isEmpty()) {
            timestamps.addLast(timestampNanos)
            values.addLast(nextValue)
            return null
        }

        if (nextValue > values.last()) {
            sawIncrease = true
        }

        timestamps.addLast(timestampNanos)
        values.addLast(nextValue)

        // Drop old samples while the remaining ones still span the whole window.
        while (timestamps.size > 2 && (timestampNanos - timestamps[1]) >= windowNanos) {
            timestamps.removeFirst()
            values.removeFirst()
        }
        if (!sawIncrease) return null

        val spanNanos = timestampNanos - timestamps.first()
        if (spanNanos < minSpanNanos) return null

        val bytesDiff = values.last() - values.first()
        // The value growth is scaled to one second, so 500 units over a 0.5 s span gives 1000.
        return ((bytesDiff.toDouble() * 1_000_000_000.0) / spanNanos.toDouble()).toLong()
    }

    companion object
}
