/*
 * Sums object counts and bytes from heap-dump records and builds a HeapDumpSummary from them.
 * Callers register element sizes and class-name ids first. Then each record* call adds to a
 * per-key Tally and to the overall object and byte totals, and byte arrays are also bucketed by
 * length. addSamplePrefix keeps a bounded set of raw prefixes, gated by shouldKeepSample.
 * buildSnapshot resolves names through a caller-supplied string table, ranks entries by bytes, and
 * attaches the largest byte-array lengths with their stored samples.
 */
package com.obnetor.xfdm.core.observability

import shark.PrimitiveType

class HeapStatsCollector {
    /**
     * These count the prefixes kept at or above 256 * 1024 and below it; shouldKeepSample caps
     * each count at 64.
     */
    private var smallSampleCount = 0
    private var largeSampleCount = 0

    /**
     * The counts are mutated in place, so a map entry never needs to be put again after creation.
     */
    private class Tally(var count: Long = 0L, var bytes: Long = 0L)

    companion object {
        /**
         * Returns the string for the class's registered name id, or "class@" plus the id in hex
         * when either lookup misses; for example, id 255 with no name gives "class@ff".
         */
        private fun resolveClassName(
            owner: HeapStatsCollector,
            stringsById: Map<Long, String>,
            classId: Long,
        ): String {
            val nameId = owner.classNameIds[classId]
            return nameId?.let { stringsById[it] } ?: "class@${classId.toString(16)}"
        }
    }

    private val instanceCounters = HashMap<Long, Tally>()
    private val arrayCounters = HashMap<Long, Tally>()
    /**
     * Keyed by the display name built in recordPrimitiveArray, such as "int[]", not by class id.
     */
    private val primitiveArrayCounters = HashMap<String, Tally>()
    /**
     * Byte-array tallies keyed by array length, with at most 4096 distinct lengths; further
     * lengths go to overflowCounter.
     */
    private val byteArrayCounters = HashMap<Long, Tally>()
    private val overflowCounter = Tally()
    /**
     * Each key holds at most 2 prefixes, because shouldKeepSample refuses a key that already has
     * 2.
     */
    private val samplePrefixes = HashMap<Long, MutableList<ByteArray>>()
    private var totalObjects: Long = 0
    private var totalBytes: Long = 0
    private val elementSizes = HashMap<Long, Int>()
    private val classNameIds = HashMap<Long, Long>()

    private fun addToCounter(counter: Tally, bytes: Long) {
        counter.count += 1
        counter.bytes += bytes
    }

    private fun addToTotals(bytes: Long) {
        totalObjects += 1
        totalBytes += bytes
    }

    fun setElementSize(classId: Long, size: Int) {
        elementSizes[classId] = size
    }

    fun setClassNameId(classId: Long, nameId: Long) {
        classNameIds[classId] = nameId
    }

    fun addSamplePrefix(classId: Long, prefix: ByteArray) {
        // The size thresholds are applied to classId: values below 1024, a key already holding 2
        // prefixes, or a bucket already at 64 cause the prefix to be dropped.
        if (!shouldKeepSample(classId)) return
        samplePrefixes.getOrPut(classId) { ArrayList(2) }.add(prefix)
        // This threshold must match the one in shouldKeepSample, or the bucket counts would no
        // longer gate the right values.
        if (classId >= 256 * 1024) {
            largeSampleCount += 1
        } else {
            smallSampleCount += 1
        }
    }

    fun recordInstance(classId: Long, instanceSize: Long, bytes: Long) {
        // A non-positive instanceSize falls back to the registered element size, then to 0; for
        // example, instanceSize 0, registered size 16 and bytes 8 give a total of 24.
        val size = when {
            instanceSize > 0 -> instanceSize
            else -> elementSizes[classId]?.toLong() ?: 0L
        }
        val total = bytes + size
        addToCounter(instanceCounters.getOrPut(classId) { Tally() }, total)
        addToTotals(total)
    }

    fun recordArray(classId: Long, elementSize: Long, count: Int, bytes: Long) {
        // For example, elementSize 4, count 10 and bytes 16 record 56.
        val total = bytes + elementSize * count
        addToCounter(arrayCounters.getOrPut(classId) { Tally() }, total)
        addToTotals(total)
    }

    fun recordPrimitiveArray(type: PrimitiveType, size: Long, bytes: Long) {
        // For example, INT (byteSize 4) with size 100 and bytes 16 records 416 under "int[]".
        val total = bytes + type.byteSize. toLong() * size
        val name = "${type.name.lowercase()}[]"
        addToCounter(primitiveArrayCounters.getOrPut(name) { Tally() }, total)
        // A byte array is counted both under "byte[]" and in its length bucket, but added to the
        // totals only once.
        if (type == PrimitiveType.BYTE) {
            val byteCounter = byteArrayCounters[size]
            if (byteCounter != null) {
                addToCounter(byteCounter, total)
            } else if (byteArrayCounters.size < 4096) {
                addToCounter(Tally().also { byteArrayCounters[size] = it }, total)
            } else {
                addToCounter(overflowCounter, total)
            }
        }
        addToTotals(total)
    }

    fun buildSnapshot(stringsById: Map<Long, String>, topLimit: Int): HeapDumpSummary {
        val classUsages = ArrayList<HeapClassUsage>(
            instanceCounters.size + arrayCounters.size + primitiveArrayCounters.size,
        )
        for ((classId, counter) in instanceCounters) {
            classUsages.add(
                HeapClassUsage(
                    resolveClassName(this, stringsById, classId),
                    counter.count,
                    counter.bytes,
                ),
            )
        }
        for ((classId, counter) in arrayCounters) {
            val base = resolveClassName(this, stringsById, classId)
            // This avoids a doubled suffix when the resolved name already ends in "[]".
            val name = if (base.endsWith("[]")) base else "$base[]"
            classUsages.add(HeapClassUsage(name, counter.count, counter.bytes))
        }
        for ((name, counter) in primitiveArrayCounters) {
            classUsages.add(HeapClassUsage(name, counter.count, counter.bytes))
        }
        // Ties on bytes are broken by name, so the order does not depend on HashMap iteration.
        val topClasses = classUsages
            .sortedWith(compareByDescending<HeapClassUsage> { it.bytes }.thenBy { it.className })
            .take(topLimit)
        val topByteStats = topByteArrays()
        val samples = ArrayList<ByteArraySample>()
        // Samples come only from the three lengths with the most bytes, looked up in
        // samplePrefixes by length.
        val topLengths = topByteArrays(3)
        for (stat in topLengths) {
            val list = samplePrefixes[stat.length].orEmpty()
            samples.addAll(list.map { ByteArraySample(stat.length, it) })
        }
        return HeapDumpSummary(totalObjects, totalBytes, topClasses, topByteStats, samples)
    }

    /**
     * Ranks the length buckets by total bytes, keeping 6 by default; the sort is stable, so ties
     * keep map iteration order.
     */
    fun topByteArrays(limit: Int = 6): List<ByteArrayLengthStat> {
        return byteArrayCounters.map { (length, counter) ->
            ByteArrayLengthStat(length, counter.count, counter.bytes)
        }.sortedByDescending { it.bytes }.take(limit)
    }

    fun collectClassIds(): Set<Long> {
        // Classes with no registered name id are left out of the result.
        return (instanceCounters.keys + arrayCounters.keys).mapNotNull { classNameIds[it] }.toHashSet()
    }

    /**
     * Returns false below 1024, for a key already holding 2 prefixes, or when the bucket for its
     * side of 256 * 1024 has reached 64.
     */
    fun shouldKeepSample(length: Long): Boolean {
        if (length < 1024) return false
        val count = samplePrefixes[length]?.size ?: 0
        if (count >= 2) return false
        return if (length >= 256 * 1024) {
            largeSampleCount < 64
        } else {
            smallSampleCount < 64
        }
    }
}
