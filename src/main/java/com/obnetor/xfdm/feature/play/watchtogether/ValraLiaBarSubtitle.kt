/*
 * Holds subtitle text plus two boolean flags, danger and locked.
 */
package com.obnetor.xfdm.feature.play.watchtogether

data class ValraLiaBarSubtitle(
    val text: String,
    val danger: Boolean,
    val locked: Boolean,
)
