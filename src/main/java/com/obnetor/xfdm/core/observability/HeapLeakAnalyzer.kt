/*
 * Finds the largest byte arrays in an hprof heap dump, plus any whose size matches the first
 * length recorded in the summary, and runs a leak analysis that treats only those arrays as
 * leaking. The result is a list of short strings: an optional direct-buffer summary first, then
 * owner descriptions for sampled DirectByteBuffer instances, then up to four leak groups.
 * analyzeSafely checks object count and heap size before doing any work, and turns any failure
 * into an empty list. One heap graph is opened, shared by every helper, and closed when the report
 * is done.
 */
package com.obnetor.xfdm.core.observability

import java.io.File
import shark.AndroidReferenceMatchers
import shark.FilteringLeakingObjectFinder
import shark.GcRoot
import shark.HeapAnalysisSuccess
import shark.HeapAnalyzer
import shark.HeapGraph
import shark.HeapObject
import shark.HprofHeapGraph.Companion.openHeapGraph
import shark.HprofRecord.HeapDumpRecord.ObjectRecord.PrimitiveArrayDumpRecord
import shark.Leak
import shark.MetadataExtractor
import shark.OnAnalysisProgressListener
import shark.PrimitiveType

class HeapLeakAnalyzer {
    fun analyzeSafely(
        file: File,
        summary: HeapDumpSummary,
        maxHeapBytes: Long = Runtime.getRuntime().maxMemory(),
    ): List<String> {
        // The analysis is skipped when the dump holds more than 3,000,000 objects or the max heap
        // is under 384 MiB (402,653,184 bytes); both cases return an empty list rather than an
        // error.
        if (summary.totalObjects > 3_000_000L || maxHeapBytes < 384L * 1024L * 1024L) {
            return emptyList()
        }
        // Any exception thrown while opening or analysing the dump becomes an empty list.
        return runCatching { buildLeakReport(file, summary) }.getOrDefault(emptyList())
    }

    private fun buildLeakReport(file: File, summary: HeapDumpSummary): List<String> {
        // This is null when byteArrayLengths is empty, and then the equality check below never
        // matches, so no exact matches are collected.
        val expectedLength = summary.byteArrayLengths.firstOrNull()?.length
        return file.openHeapGraph().use { graph ->
            val candidateArrays = ArrayList<Pair<Long, Int>>()
            val exactMatches = ArrayList<Long>()
            graph.primitiveArrays.filter { it.primitiveType == PrimitiveType.BYTE }.forEach { array ->
                val arraySize = array.byteSize
                // Each pair holds the array's object id and its byte size.
                candidateArrays += array.objectId to arraySize
                // Prune to the largest arrays while scanning to keep the working list small.
                if (candidateArrays.size > 24) {
                    // Once the list passes 24 entries, it is sorted largest first and cut back to
                    // six, so it never holds more than 25. For example, adding the 25th entry
                    // triggers a sort that drops 19.
                    candidateArrays.sortWith(RetainedSizeComparator())
                    while (candidateArrays.size > 6) {
                        candidateArrays.removeAt(candidateArrays.lastIndex)
                    }
                }
                // Up to six same-size arrays are kept, whatever their rank by size, so they
                // survive the pruning above.
                if (exactMatches.size < 6 && arraySize.toLong() == expectedLength) {
                    exactMatches.add(array.objectId)
                }
            }
            candidateArrays.sortWith(LargestArraysComparator())
            // The set merges the six largest arrays with the exact matches, dropping ids found in
            // both, so it holds at most 12 ids.
            val targets = (candidateArrays.take(6).map { it.first } + exactMatches).toHashSet()
            if (targets.isEmpty()) return emptyList()
            val directOwners = runCatching {
                // The owner scan gets a deadline 90 seconds from now; if it fails, it adds no
                // lines.
                collectDirectBufferSamples(graph, System.nanoTime() + 90_000_000_000L)
            }.getOrElse { emptyList() }
            // The finder flags only the target ids, so each leak trace shows what keeps one of
            // those arrays reachable. Retained sizes are not computed, and any result other than
            // success returns an empty list.
            val result = HeapAnalyzer(OnAnalysisProgressListener.NO_OP).analyze(
                heapDumpFile = file,
                graph = graph,
                leakingObjectFinder = FilteringLeakingObjectFinder(
                    listOf(FilteringLeakingObjectFinder.LeakingObjectFilter { heapObject -> heapObject.objectId in targets })
                ),
                referenceMatchers = AndroidReferenceMatchers.appDefaults,
                computeRetainedHeapSize = false,
                objectInspectors = emptyList(),
                metadataExtractor = MetadataExtractor.NO_OP,
            ) as? HeapAnalysisSuccess ?: return emptyList()
            // Leak groups with the most traces come first; each of the top four becomes "xN path",
            // built from its first trace.
            val leakSummaries = (result.applicationLeaks + result.libraryLeaks)
                .sortedWith(LeakTraceCountComparator())
                .take(4)
                .map { leak ->
                    val representative = leak.leakTraces.first()
                    "x${leak.leakTraces.size} ${representative.toSimplePathString().summarizePath()}"
                }
            // If describing the buffers fails, only that one line is left out.
            val directBufferSummary = runCatching { describeDirectBuffers(graph, targets) }.getOrNull()
            listOfNotNull(directBufferSummary) + directOwners + leakSummaries
        }
    }

    /**
     * Tallies DirectByteBuffer instances whose hb field points to a primitive array, then calls
     * retainTop(5). It then attaches up to 16 leading bytes of each backing array, records every
     * GC root, and scans instance fields and object arrays for references to the tallied owners
     * until the deadline passes.
     */
    private fun collectDirectBufferSamples(graph: HeapGraph, deadlineNanos: Long): List<String> {
        val directByteBufferClass = graph.findClassByName("java.nio.DirectByteBuffer") ?: return emptyList()
        val collector = DirectBufferOwnerTally()
        for (instance in directByteBufferClass.instances) {
            val backingField = instance["java.nio.ByteBuffer", "hb"] ?: continue
            val array = backingField.valueAsPrimitiveArray ?: continue
            val capacity = instance["java.nio.Buffer", "capacity"]?.value?.asInt ?: continue
            collector.recordOwner(instance.objectId, capacity, array.byteSize.toLong(), array.objectId)
        }
        collector.retainTop(5)
        if (!collector.hasSnapshot()) return emptyList()

        collector.pairIdsWithBytes.forEach { (ownerIndex, backingId) ->
            val bytes = ((graph.findObjectById(backingId) as? HeapObject.HeapPrimitiveArray)?.takeIf {
                it.byteSize <= 64 * 1024 * 1024
            }?.readRecord() as? PrimitiveArrayDumpRecord.ByteArrayDump)?.array ?: return@forEach
            collector.attachPrefix(ownerIndex, bytes.copyOf(minOf(bytes.size, 16)))
        }
        graph.gcRoots.forEach { root -> collector.addRoot(root.id, root::class.java.simpleName) }
        // The referrer scan stops once the deadline passes; the result is then flagged as incomplete.
        var visited = 0
        var complete = true
        for (instance in graph.instances) {
            visited++
            if (visited % 1024 == 0 && System.nanoTime() > deadlineNanos) {
                complete = false
                break
            }
            instance.readFields().forEach { field ->
                val target = field.value.asObjectId
                if (target != null && collector.hasOwner(target)) {
                    collector.addReferrer(target, "${field.declaringClass.name}.${field.name}")
                }
            }
        }
        // Object arrays are scanned only if the instance pass finished; a timeout during this pass
        // reports the owners as incomplete.
        if (complete) {
            for (array in graph.objectArrays) {
                visited++
                if (visited % 1024 == 0 && System.nanoTime() > deadlineNanos) {
                    return collector.describeOwners(false)
                }
                array.readRecord().elementIds.forEach { target ->
                    if (collector.hasOwner(target)) collector.addReferrer(target, array.arrayClassName)
                }
            }
        }
        return collector.describeOwners(complete)
    }

    /**
     * Sorts by byte size, largest first.
     */
    private class LargestArraysComparator : Comparator<Pair<Long, Int>> {
        override fun compare(left: Pair<Long, Int>, right: Pair<Long, Int>): Int = right.second.compareTo(left.second)
    }

    /**
     * Uses the same order as LargestArraysComparator: larger byte size first.
     */
    private class RetainedSizeComparator : Comparator<Pair<Long, Int>> {
        override fun compare(left: Pair<Long, Int>, right: Pair<Long, Int>): Int = right.second.compareTo(left.second)
    }

    /**
     * Counts every DirectByteBuffer and sums the sizes of the arrays their hb field points to. It
     * records capacity, position and limit for up to six buffers whose array is a target, and adds
     * the number of JNI global roots. It returns null when the class is absent.
     */
    private fun describeDirectBuffers(graph: HeapGraph, knownArrays: Set<Long>): String? {
        val directByteBufferClass = graph.findClassByName("java.nio.DirectByteBuffer") ?: return null
        var liveCount = 0
        var retainedBackingBytes = 0L
        val knownSamples = ArrayList<String>()
        directByteBufferClass.instances.forEach { instance ->
            liveCount++
            val backingField = instance["java.nio.ByteBuffer", "hb"] ?: return@forEach
            val array = backingField.valueAsPrimitiveArray ?: return@forEach
            retainedBackingBytes += array.byteSize.toLong()
            if (knownSamples.size < 6 && array.objectId in knownArrays) {
                knownSamples += "cap=${instance["java.nio.Buffer", "capacity"]?.value?.asInt} " +
                    "pos=${instance["java.nio.Buffer", "position"]?.value?.asInt} " +
                    "lim=${instance["java.nio.Buffer", "limit"]?.value?.asInt}"
            }
        }
        val jniGlobals = graph.gcRoots.count { it is GcRoot.JniGlobal }
        return "direct buffers n=$liveCount backing=${HeapDumpSupport.formatMegabytes(retainedBackingBytes)}M jni_globals=$jniGlobals " +
            "sampled=[${knownSamples.joinToString("; ")}]"
    }

    /**
     * Leaks with more traces sort first.
     */
    private class LeakTraceCountComparator : Comparator<Leak> {
        override fun compare(left: Leak, right: Leak): Int = right.leakTraces.size.compareTo(left.leakTraces.size)
    }

    companion object
}
