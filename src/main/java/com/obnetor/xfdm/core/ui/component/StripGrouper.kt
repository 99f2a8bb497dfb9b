package com.obnetor.xfdm.core.ui.component

// Lower values sort first, so failing monitors lead the list.
fun toneOrder(tone: XfdmErrorTone): Int = when (tone) {
    XfdmErrorTone.Bad -> 0
    XfdmErrorTone.Warn -> 1
    XfdmErrorTone.Running -> 2
    XfdmErrorTone.Neutral -> 3
    XfdmErrorTone.Ok -> 4
}

/**
 * sortedWith is stable, so chips with the same tone keep their input order.
 */
fun sortByTone(monitors: List<StatusChip>): List<StatusChip> =
    monitors.sortedWith(compareBy { toneRank(it.tone) })

private fun toneRank(tone: XfdmErrorTone): Int = toneOrder(tone)
