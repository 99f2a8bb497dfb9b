/*
 * Value pair of a show flag (false by default) and a day count (zero by default).
 */
package com.obnetor.xfdm.feature.play

data class BrasaNexStaleUpdateAvailability(val show: Boolean = false, val remainingDays: Int = 0)
