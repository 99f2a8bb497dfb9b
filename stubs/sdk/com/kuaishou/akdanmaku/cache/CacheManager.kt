// Stand-in for the AkDanmaku renderer (com.kuaishou:akdanmaku, served by no registry here): a plain renderer
// that draws the danmaku text it is given over the video, with only the members the app calls. The private
// fields and methods the app reaches by reflection keep their names (see core/media/danmaku/DanmakuEngineReflection).
package com.kuaishou.akdanmaku.cache

/** Owns the drawing caches. This renderer draws without caches, so there is nothing to build or free. */
class CacheManager {
    val cachePool = DrawingCachePool()

    fun destroyCache(cache: DrawingCache) = Unit

    fun release() = Unit
}
