/*
 * Says whether a cache failure happened while opening the cache or while reading it.
 */
package com.obnetor.xfdm.core.media.cache

enum class MediaCacheFailureStage {
    CacheOpen,
    CacheRead,
}
