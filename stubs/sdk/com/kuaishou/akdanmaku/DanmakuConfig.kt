// Stand-in for the AkDanmaku renderer (com.kuaishou:akdanmaku, served by no registry here): a plain renderer
// that draws the danmaku text it is given over the video, with only the members the app calls. The private
// fields and methods the app reaches by reflection keep their names (see core/media/danmaku/DanmakuEngineReflection).
package com.kuaishou.akdanmaku

/** How danmaku are drawn. Each update*() bumps the generation that tells the engine what to redo. */
class DanmakuConfig(
    var textSizeScale: Float = 1f,
    var screenPart: Float = 1f,
    var alpha: Float = 1f,
    var bold: Boolean = false,
    var density: Int = 160,
    var allowOverlap: Boolean = false,
) {
    var visibilityGeneration = 0
    var layoutGeneration = 0
    var measureGeneration = 0
    var retainerGeneration = 0

    fun updateVisibility() { visibilityGeneration++ }
    fun updateLayout() { layoutGeneration++ }
    fun updateMeasure() { measureGeneration++ }
    fun updateRetainer() { retainerGeneration++ }

    companion object {
        /** Upper bound of the drawing-cache pool, in bytes (this renderer draws without a cache). */
        var CACHE_POOL_MAX_MEMORY_SIZE: Int = 0
    }
}
