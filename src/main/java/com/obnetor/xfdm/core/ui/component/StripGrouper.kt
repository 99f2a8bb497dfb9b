package com.obnetor.xfdm.core.ui.component

/** One monitored service in the status strip: its name and health tone. */
data class StatusChip(
    val label: String,
    val tone: XfdmErrorTone,
)

/** Orders the status strip: failing monitors first, then warnings, running, neutral and healthy. */
object StripGrouper {
    fun group(chips: List<StatusChip>): List<StatusChip> = sortByTone(chips)
}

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
