/*
 * Maps the four danmaku display areas to indices 0 to 3, from Full to Quarter, and steps from one
 * area to another while skipping the current one.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.datastore.XfdmDanmakuDisplayArea

val validSizes = listOf(1, 2, 3)
fun XfdmDanmakuDisplayArea.toIndex(): Int {
    return when (this) {
        XfdmDanmakuDisplayArea.Full -> 0
        XfdmDanmakuDisplayArea.ThreeQuarters -> 1
        XfdmDanmakuDisplayArea.Half -> 2
        XfdmDanmakuDisplayArea.Quarter -> 3
    }
}

// Returns the step-th (1-based) area among the three areas other than this one.
fun XfdmDanmakuDisplayArea.stepDisplayArea(
    step: Int,
): XfdmDanmakuDisplayArea {
    val currentIndex = toIndex()
    var index = step.coerceIn(1, 3)
    // For example, from Half (index 2) a step of 2 gives index 2, which is not above 2, so it
    // drops to 1 and returns ThreeQuarters. A step of 3 stays at 3 and returns Quarter.
    if (currentIndex >= index) {
        index -= 1
    }
    return when (index) {
        0 -> XfdmDanmakuDisplayArea.Full
        1 -> XfdmDanmakuDisplayArea.ThreeQuarters
        2 -> XfdmDanmakuDisplayArea.Half
        else -> XfdmDanmakuDisplayArea.Quarter
    }
}
