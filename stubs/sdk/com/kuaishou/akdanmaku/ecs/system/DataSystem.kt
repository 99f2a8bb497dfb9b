// Stand-in for the AkDanmaku renderer (com.kuaishou:akdanmaku, served by no registry here): a plain renderer
// that draws the danmaku text it is given over the video, with only the members the app calls. The private
// fields and methods the app reaches by reflection keep their names (see core/media/danmaku/DanmakuEngineReflection).
package com.kuaishou.akdanmaku.ecs.system

import com.kuaishou.akdanmaku.data.DanmakuItem

/** The engine's items, sorted by time, and the index window of the items on screen. */
class DataSystem {
    internal val sortedData: MutableList<DanmakuItem> = mutableListOf()
    internal val currentData = Danmakus()
}

/** Index window [startIndex, endIndex] into the sorted items. */
class Danmakus {
    internal var startIndex: Int = 0
    internal var endIndex: Int = -1
}
