/*
 * Maps each display-area setting to a fraction from 0.25 to 0.9; Full yields 0.9, not 1.0.
 */
package com.obnetor.xfdm.core.media.danmaku

import com.obnetor.xfdm.core.datastore.XfdmDanmakuDisplayArea

internal fun XfdmDanmakuDisplayArea.toFraction(): Float = when (this) {
    XfdmDanmakuDisplayArea.Quarter -> 0.25f
    XfdmDanmakuDisplayArea.Half -> 0.5f
    XfdmDanmakuDisplayArea.ThreeQuarters -> 0.75f
    XfdmDanmakuDisplayArea.Full -> 0.9f
}
