package com.obnetor.xfdm.feature.download

/**
 * Sorts by the declaration order of the status enum, so reordering the enum changes the list
 * order.
 */
private class StatusComparator : Comparator<DownloadGroup> {
    override fun compare(a: DownloadGroup, b: DownloadGroup): Int =
        compareValues(a.status.ordinal, b.status.ordinal)
}
