/*
 * Orders download groups by the declaration order of their status enum, with the earliest-declared
 * status first.
 */
package com.obnetor.xfdm.feature.download

private class StatusComparator : Comparator<MediaDownloadGroupUi> {
    override fun compare(a: MediaDownloadGroupUi, b: MediaDownloadGroupUi): Int =
        compareValues(a.status.ordinal, b.status.ordinal)
}
