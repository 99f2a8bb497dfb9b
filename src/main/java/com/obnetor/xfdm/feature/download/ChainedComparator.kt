/*
 * Orders download groups by the wrapped comparator first, and compares titles only when that
 * comparator reports a tie.
 */
package com.obnetor.xfdm.feature.download

private class ChainedComparator(
    private val comparator: Comparator<MediaDownloadGroupUi>,
) : Comparator<MediaDownloadGroupUi> {
    override fun compare(a: MediaDownloadGroupUi, b: MediaDownloadGroupUi): Int {
        val cmp = comparator.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues(a.title, b.title)
    }
}
