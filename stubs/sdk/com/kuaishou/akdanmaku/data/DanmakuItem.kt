// Stand-in for the AkDanmaku renderer (com.kuaishou:akdanmaku, served by no registry here): a plain renderer
// that draws the danmaku text it is given over the video, with only the members the app calls. The private
// fields and methods the app reaches by reflection keep their names (see core/media/danmaku/DanmakuEngineReflection).
package com.kuaishou.akdanmaku.data

import android.graphics.RectF
import com.kuaishou.akdanmaku.data.state.DrawState

/** A danmaku in the engine: its data, where it was last drawn, and whether it is held in place. */
class DanmakuItem(val data: DanmakuItemData) {
    /** Where the item was last drawn, in view pixels (empty until drawn). */
    val rect = RectF()

    val timePosition: Long get() = data.position

    var isHolding: Boolean = false
        internal set

    @get:JvmName("getDrawState\$library_release")
    val drawState = DrawState()
}
