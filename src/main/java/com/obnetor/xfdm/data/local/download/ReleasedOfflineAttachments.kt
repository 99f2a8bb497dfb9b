/*
 * Groups artwork entities with an optional danmaku snapshot so they are returned together.
 */
package com.obnetor.xfdm.data.local.download

data class ReleasedOfflineAttachments(
    val artwork: List<OfflineArtworkEntity>,
    val danmaku: OfflineDanmakuSnapshotEntity?,
)
