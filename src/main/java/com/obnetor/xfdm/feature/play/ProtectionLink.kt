/*
 * Pairs a label with the callback run when it is clicked.
 */
package com.obnetor.xfdm.feature.play

internal data class ProtectionLink(
    val label: String,
    val onClick: () -> Unit
)
