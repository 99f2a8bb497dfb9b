package com.obnetor.xfdm.feature.download

private class ChainedComparator(
    private val comparator: Comparator<DownloadGroup>,
) : Comparator<DownloadGroup> {
    override fun compare(a: DownloadGroup, b: DownloadGroup): Int {
        val cmp = comparator.compare(a, b)
        // Only status ties fall through to the title comparison.
        if (cmp != 0) return cmp
        return compareValues(a.title, b.title)
    }
}
