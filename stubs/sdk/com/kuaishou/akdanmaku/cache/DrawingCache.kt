// Stand-in for the AkDanmaku renderer (com.kuaishou:akdanmaku, served by no registry here): a plain renderer
// that draws the danmaku text it is given over the video, with only the members the app calls. The private
// fields and methods the app reaches by reflection keep their names (see core/media/danmaku/DanmakuEngineReflection).
package com.kuaishou.akdanmaku.cache

import android.graphics.Bitmap

/** A cached rendering of one item. */
class DrawingCache {
    private var holder: DrawingCacheHolder? = null

    fun get(): DrawingCacheHolder? = holder
}

class DrawingCacheHolder(val bitmap: Bitmap)
