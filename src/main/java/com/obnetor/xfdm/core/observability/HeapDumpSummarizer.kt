package com.obnetor.xfdm.core.observability

import java.io.File
import shark.HprofRecordTag
import shark.PrimitiveType
import shark.g0_2
import shark.n

/**
 * Reads the dump twice: object records first, then only the STRING_IN_UTF8 records whose ids the
 * first pass collected.
 */
class HeapDumpSummarizer {
    fun summarize(file: File, topN: Int = 40): HeapDumpSummary {
        val collector = HeapStatsCollector()
        val hprof = g0_2.c(file)
        // Identifier size of the dump, refreshed from each record reader.
        var idSize = 8
        hprof.a(INDEX_RECORDS) { tag, _, visitor ->
            idSize = visitor.U(2)
            when (tag) {
                HprofRecordTag.LOAD_CLASS -> visitor.y().let { collector.onLoadClass(it.c(), it.a()) }
                HprofRecordTag.CLASS_DUMP -> visitor.h().let { collector.onClassDump(it.a(), it.b()) }
                HprofRecordTag.INSTANCE_DUMP -> visitInstanceDump(visitor, idSize, collector)
                HprofRecordTag.OBJECT_ARRAY_DUMP -> visitObjectArrayDump(visitor, idSize, collector)
                HprofRecordTag.PRIMITIVE_ARRAY_DUMP -> visitPrimitiveArrayDump(visitor, idSize, collector)
                else -> Unit
            }
        }
        // This must run after the first pass, because the ids are only known once every record has
        // been visited.
        val classAddresses = collector.collectClassIds()
        // The map is sized to the collected ids, because strings with any other id are skipped
        // rather than stored.
        val strings = HashMap<Long, String>(classAddresses.size)
        hprof.a(setOf(HprofRecordTag.STRING_IN_UTF8)) { _, length, visitor ->
            val id = visitor.o()
            // A string record's length includes its identifier, so the text is the rest: a 20-byte
            // record with 8-byte ids holds 12 bytes.
            val stringBytes = length - idSize
            if (id in classAddresses) {
                strings[id] = visitor.R(stringBytes)
            } else {
                visitor.W(stringBytes)
            }
        }
        return collector.buildSnapshot(strings, topN)
    }

    fun visitInstanceDump(
        visitor: n,
        idSize: Int,
        collector: HeapStatsCollector,
    ) {
        visitor.o()
        visitor.r()
        val classId = visitor.o()
        val instanceBytes = visitor.P()
        visitor.W(instanceBytes)
        // The third argument is 8 + idSize, which is 16 with 8-byte identifiers.
        collector.onInstance(classId, instanceBytes, 8L + idSize)
    }

    fun visitObjectArrayDump(
        visitor: n,
        idSize: Int,
        collector: HeapStatsCollector,
    ) {
        visitor.o()
        visitor.r()
        val length = visitor.P()
        val classId = visitor.o()
        // The element ids take length × idSize bytes: 100 elements with 8-byte ids take 800 bytes.
        visitor.W(length * idSize)
        collector.onObjectArray(classId, length, idSize, 16L)
    }

    fun visitPrimitiveArrayDump(
        visitor: n,
        idSize: Int,
        collector: HeapStatsCollector,
    ) {
        visitor.o()
        visitor.r()
        val length = visitor.P()
        val primitiveType = PrimitiveType.b().getValue(visitor.O())
        // For example, 1000 INT elements take 4000 bytes.
        val bytes = length * primitiveType.byteSize
        if (primitiveType == PrimitiveType.BYTE && collector.shouldSampleByteArray(length)) {
            // Keep only the first bytes of the array as a sample.
            val sampleSize = minOf(32L, bytes).toInt()
            collector.onByteArraySample(length, visitor.e(sampleSize))
            // The rest is skipped so the reader ends at the record's end: a 100-byte array reads
            // 32 bytes, then skips 68.
            visitor.W(bytes - sampleSize)
        } else {
            visitor.W(bytes)
        }
        // Sampled byte arrays are counted here as well.
        collector.onPrimitiveArray(primitiveType, length, 16L)
    }

    companion object {
        /**
         * String records are left out here and read in the second pass.
         */
        private val INDEX_RECORDS = setOf(
            HprofRecordTag.LOAD_CLASS,
            HprofRecordTag.CLASS_DUMP,
            HprofRecordTag.INSTANCE_DUMP,
            HprofRecordTag.OBJECT_ARRAY_DUMP,
            HprofRecordTag.PRIMITIVE_ARRAY_DUMP,
        )
    }
}
