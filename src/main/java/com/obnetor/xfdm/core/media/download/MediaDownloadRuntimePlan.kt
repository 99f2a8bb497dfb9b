/*
 * Carries the inputs that enqueue needs to start a download.
 */
package com.obnetor.xfdm.core.media.download

data class MediaDownloadRuntimePlan(
    val id: String,
    val acquisitionUrl: String,
    val physicalCacheKey: String,
    val expectedBytes: Long
)
