// Stand-in for the AkDanmaku renderer (com.kuaishou:akdanmaku, served by no registry here): a plain renderer
// that draws the danmaku text it is given over the video, with only the members the app calls. The private
// fields and methods the app reaches by reflection keep their names (see core/media/danmaku/DanmakuEngineReflection).
package com.kuaishou.akdanmaku.data

/** One danmaku: its id, time on the timeline (ms), text, mode (1 scroll, 4 bottom, 5 top), size (sp) and ARGB colour. */
class DanmakuItemData(
    val danmakuId: Long,
    val position: Long,
    val content: String,
    val mode: Int,
    val textSize: Int,
    val color: Int,
) {
    companion object {
        const val DANMAKU_MODE_ROLLING = 1
        const val DANMAKU_MODE_CENTER_BOTTOM = 4
        const val DANMAKU_MODE_CENTER_TOP = 5
    }
}
