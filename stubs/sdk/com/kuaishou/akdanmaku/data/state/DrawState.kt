// Stand-in for the AkDanmaku renderer (com.kuaishou:akdanmaku, served by no registry here): a plain renderer
// that draws the danmaku text it is given over the video, with only the members the app calls. The private
// fields and methods the app reaches by reflection keep their names (see core/media/danmaku/DanmakuEngineReflection).
package com.kuaishou.akdanmaku.data.state

import com.kuaishou.akdanmaku.cache.DrawingCache

/** Per-item drawing state; this renderer draws text directly, so no drawing cache is attached. */
class DrawState {
    private var drawingCache: DrawingCache? = null
}
