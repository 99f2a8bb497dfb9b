/*
 * Groups the five colors a segmented control uses as one immutable data class.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.ui.graphics.Color

data class XfdmSegmentedControlColors(
    val containerColor: Color,
    val borderColor: Color,
    val indicatorColor: Color,
    val selectedContentColor: Color,
    val unselectedContentColor: Color
)
