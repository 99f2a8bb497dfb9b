/*
 * Sorts video quality options in descending order of the value parseLeadingInt returns for each
 * option's label.
 */
package com.obnetor.xfdm.core.media.player

import engine.VideoQualityOption

/**
 * 按条目解析出的值降序排列的比较器。
 */
class DescendingTimeComparator : java.util.Comparator<VideoQualityOption> {
    override fun compare(
        o1: VideoQualityOption,
        o2: VideoQualityOption
    ): Int {
        val v1 = parseLeadingInt(o1.label)
        val v2 = parseLeadingInt(o2.label)
        // Passing v2 first reverses the natural order: if v1 is 720 and v2 is 1080, the result is
        // positive, so o1 sorts after o2.
        return compareValues(v2, v1)
    }
}
