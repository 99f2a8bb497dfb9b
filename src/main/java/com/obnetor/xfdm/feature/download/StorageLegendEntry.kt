/*
 * Describes one storage legend row: its label, its color, and whether reserve help is shown.
 */
package com.obnetor.xfdm.feature.download

import androidx.compose.ui.graphics.Color

internal data class StorageLegendEntry(
    val label: String,
    val color: Color,
    val showsReserveHelp: Boolean = false,
)
