/*
 * Tallies heap-dump owners by id, keeps those with the most heap bytes, and formats one summary
 * line per kept owner. Calls must come in order. recordOwner and attachPrefix build the tally.
 * retainTop then picks the kept owners and builds the address index. Only after that do
 * addReferrer, addRoot, hasOwner and hasSnapshot see anything, because they read that index.
 */
package com.obnetor.xfdm.core.observability

internal class DirectBufferOwnerTally {
    /**
     * address is the parentAddress from the first recordOwner call for this id; later calls with
     * other parents leave it unchanged.
     */
    class BufferOwner(
        val id: Int,
        val address: Long
    ) {
        var hits = 0
        var heapBytes = 0L
        var prefix: ByteArray? = null
        val roots = HashMap<String, Int>()
        val referrers = HashMap<String, Int>()
        /**
         * Holds distinct parent addresses that received a referrer; its size is subtracted from
         * hits to print unref.
         */
        val referrerAddresses = HashSet<Long>()
    }

    private val ownersById = HashMap<Int, BufferOwner>()
    private val ownerIdByAddress = HashMap<Long, Int>()
    private var ownerList: List<BufferOwner> = emptyList()
    private var ownersByAddress: Map<Long, BufferOwner> = emptyMap()

    val pairIdsWithBytes: List<Pair<Int, Long>>
        get() = ownerList.map { it.id to it.address }

    fun hasOwner(address: Long): Boolean = ownersByAddress.containsKey(address)

    fun hasSnapshot(): Boolean = ownersByAddress.isNotEmpty()

    /**
     * Repeated calls for one id add to hits and heapBytes, while each address maps to the id of
     * its latest call.
     */
    fun recordOwner(address: Long, id: Int, heapBytes: Long, parentAddress: Long) {
        val owner = ownersById.getOrPut(id) { BufferOwner(id, parentAddress) }
        owner.hits += 1
        owner.heapBytes += heapBytes
        ownerIdByAddress[address] = id
    }

    fun attachPrefix(id: Int, prefix: ByteArray) {
        ownersById[id]?.prefix = prefix
    }

    fun addReferrer(parentAddress: Long, referrer: String) {
        val owner = ownersByAddress[parentAddress] ?: return
        owner.referrers.merge(referrer, 1, Int::plus)
        owner.referrerAddresses.add(parentAddress)
    }

    fun addRoot(parentAddress: Long, rootType: String) {
        val owner = ownersByAddress[parentAddress] ?: return
        owner.roots.merge(rootType, 1, Int::plus)
    }

    fun retainTop(topCount: Int) {
        // Sorts by heapBytes descending and keeps the first topCount. topCount must not be
        // negative, since take throws on it, and 0 keeps none. For example, heapBytes 10, 30 and
        // 20 with topCount 2 keep 30 then 20.
        ownerList = ownersById.values.sortedWith(compareByDescending { it.heapBytes }).take(topCount)
        val byId = ownerList.associateBy { it.id }
        ownersByAddress = ownerIdByAddress.mapNotNull { (address, id) ->
            byId[id]?.let { address to it }
        }.toMap()
    }

    fun describeOwners(complete: Boolean): List<String> {
        return ownerList.map { owner ->
            val core = buildString {
                append("direct cap=")
                append(owner.id)
                append(" n=")
                append(owner.hits)
                append(" hb=")
                append(HeapDumpSupport.formatMegabytes(owner.heapBytes))
                append('M')
                owner.prefix?.let { prefix ->
                    val sample = ByteArraySample(owner.id.toLong(), prefix).describe().substringAfter(' ')
                    append(' ')
                    append(sample)
                }
                append(" roots=")
                append(owner.roots.formatTopEntries())
                append(" unref=")
                // For example, hits 5 with referrers from 3 distinct parent addresses prints
                // unref=2.
                append(owner.hits - owner.referrerAddresses.size)
                append(" refs=")
                append(owner.referrers.formatTopEntries())
                if (!complete) append(" partial")
            }
            core
        }
    }

    /**
     * Keeps the three largest counts, breaking ties by key order, and prints - when empty; {a:2,
     * b:5, c:2, d:1} gives b:5,a:2,c:2.
     */
    private fun Map<String, Int>.formatTopEntries(): String =
        entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenBy { it.key }
            )
            .take(3)
            .joinToString(",") { "${it.key}:${it.value}" }
            .ifEmpty { "-" }
}
