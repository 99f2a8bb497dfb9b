/*
 * One 50dp size, readable as SIZE or through the size getter.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 控件的标准尺寸：50dp（设置行分隔线的缩进与之对齐）。 */
object ComponentSizes {
    val SIZE: Dp = 50.dp
    val size: Dp get() = SIZE
}
