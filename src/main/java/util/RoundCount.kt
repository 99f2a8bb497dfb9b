package util

import kotlin.math.roundToLong

/** A count shown whole: rounded to the nearest integer. */
fun roundCount(count: Double): Long = count.roundToLong()
