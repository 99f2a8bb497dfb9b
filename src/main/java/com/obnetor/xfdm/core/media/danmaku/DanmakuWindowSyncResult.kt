/*
 * Reports one danmaku window sync: first or changed window, bounded and submitted counts, and
 * whether eviction was posted or disabled.
 */
package com.obnetor.xfdm.core.media.danmaku

internal data class DanmakuWindowSyncResult(
    val firstWindow: Boolean,
    val windowChanged: Boolean,
    val boundedCount: Int,
    val submittedCount: Int,
    val evictionPosted: Boolean,
    val evictionDisabled: Boolean = false,
) {
    companion object {
        /**
         * All flags false and counts zero.
         */
        val DEFAULT = DanmakuWindowSyncResult(
            firstWindow = false,
            windowChanged = false,
            boundedCount = 0,
            submittedCount = 0,
            evictionPosted = false,
        )
    }
}
