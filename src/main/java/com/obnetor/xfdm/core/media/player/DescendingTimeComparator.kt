package com.obnetor.xfdm.core.media.player

import comparison.ComparisonUtil
import playback.TimestampedEntry

/**
 * 按条目解析出的值降序排列的比较器。
 */
class DescendingTimeComparator : java.util.Comparator<TimestampedEntry> {
    override fun compare(
        o1: TimestampedEntry,
        o2: TimestampedEntry
    ): Int {
        val v1 = parseLeadingInt(o1.timestamp())
        val v2 = parseLeadingInt(o2.timestamp())
        // Passing v2 before v1 reverses the natural order, so larger parsed values sort first.
        return ComparisonUtil.compareValues(v2, v1)
    }
}
