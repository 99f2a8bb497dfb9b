/*
 * Summarizes an HPROF heap dump by streaming the file twice. The first pass feeds class, instance
 * and array records to a HeapStatsCollector, which gathers counts, sizes and byte[] samples. The
 * second pass decodes only the UTF-8 string records whose ids are in the set the collector
 * returns. buildSnapshot then joins both results into a HeapDumpSummary. Each visit method must
 * consume exactly its record's remaining bytes so the reader stays aligned on the next record.
 */
package com.obnetor.xfdm.core.observability

import java.io.File
import shark.HprofRecordTag
import shark.PrimitiveType
import shark.HprofRecordReader
import shark.StreamingHprofReader

class HeapDumpSummarizer {
    fun summarize(file: File, topN: Int = 40): HeapDumpSummary {
        val collector = HeapStatsCollector()
        val hprof = StreamingHprofReader.readerFor(file)
        // Identifier size of the dump, refreshed from each record reader.
        var idSize = 8
        // The second pass uses the last size seen here. If no records matched, it stays 8.
        hprof.readRecords(INDEX_RECORDS) { tag, _, visitor ->
            idSize = visitor.sizeOf(PrimitiveType.REFERENCE_HPROF_TYPE)
            when (tag) {
                HprofRecordTag.LOAD_CLASS -> visitor.readLoadClassRecord().let { collector.setClassNameId(it.id, it.classNameStringId) }
                HprofRecordTag.CLASS_DUMP -> visitor.readClassDumpRecord().let { collector.setElementSize(it.id, it.instanceSize) }
                HprofRecordTag.INSTANCE_DUMP -> visitInstanceDump(visitor, idSize, collector)
                HprofRecordTag.OBJECT_ARRAY_DUMP -> visitObjectArrayDump(visitor, idSize, collector)
                HprofRecordTag.PRIMITIVE_ARRAY_DUMP -> visitPrimitiveArrayDump(visitor, idSize, collector)
                else -> Unit
            }
        }
        val classAddresses = collector.collectClassIds()
        val strings = HashMap<Long, String>(classAddresses.size)
        hprof.readRecords(setOf(HprofRecordTag.STRING_IN_UTF8)) { _, length, visitor ->
            val id = visitor.readId()
            // A string record is an id followed by the text, so a record of length 20 with 8-byte
            // ids holds 12 bytes of text.
            val stringBytes = length - idSize
            if (id in classAddresses) {
                strings[id] = visitor.readUtf8(stringBytes)
            } else {
                // Strings whose ids are not in the set are skipped without being decoded.
                visitor.skip(stringBytes)
            }
        }
        return collector.buildSnapshot(strings, topN)
    }

    /**
     * Reads the object id, the stack trace serial, the class id and the field byte count, then
     * skips the field bytes. The last argument is 8 + idSize, which is 12 for 4-byte ids.
     */
    fun visitInstanceDump(
        visitor: HprofRecordReader,
        idSize: Int,
        collector: HeapStatsCollector,
    ) {
        visitor.readId()
        visitor.readInt()
        val classId = visitor.readId()
        val instanceBytes = visitor.readInt()
        visitor.skip(instanceBytes)
        collector.recordInstance(classId, instanceBytes.toLong(), 8L + idSize)
    }

    fun visitObjectArrayDump(
        visitor: HprofRecordReader,
        idSize: Int,
        collector: HeapStatsCollector,
    ) {
        visitor.readId()
        visitor.readInt()
        val length = visitor.readInt()
        val classId = visitor.readId()
        // The element ids take length * idSize bytes, so 100 elements with 4-byte ids skip 400
        // bytes.
        visitor.skip(length * idSize)
        collector.recordArray(classId, idSize.toLong(), length, 16L)
    }

    fun visitPrimitiveArrayDump(
        visitor: HprofRecordReader,
        idSize: Int,
        collector: HeapStatsCollector,
    ) {
        visitor.readId()
        visitor.readInt()
        val length = visitor.readInt()
        // getValue throws if the type byte is not a known HPROF primitive type.
        val primitiveType = PrimitiveType.primitiveTypeByHprofType.getValue(visitor.readUnsignedByte())
        // For example, 10 ints take 40 bytes.
        val bytes = length * primitiveType.byteSize
        if (primitiveType == PrimitiveType.BYTE && collector.shouldKeepSample(length.toLong())) {
            // Keep only the first bytes of the array as a sample.
            val sampleSize = minOf(32, bytes)
            collector.addSamplePrefix(length.toLong(), visitor.readByteArray(sampleSize))
            // The read and the skip always add up to bytes: a 1000-byte array reads 32 and skips
            // 968, and a 5-byte array reads 5 and skips 0.
            visitor.skip(bytes - sampleSize)
        } else {
            visitor.skip(bytes)
        }
        collector.recordPrimitiveArray(primitiveType, length.toLong(), 16L)
    }

    companion object {
        private val INDEX_RECORDS = setOf(
            HprofRecordTag.LOAD_CLASS,
            HprofRecordTag.CLASS_DUMP,
            HprofRecordTag.INSTANCE_DUMP,
            HprofRecordTag.OBJECT_ARRAY_DUMP,
            HprofRecordTag.PRIMITIVE_ARRAY_DUMP,
        )
    }
}
