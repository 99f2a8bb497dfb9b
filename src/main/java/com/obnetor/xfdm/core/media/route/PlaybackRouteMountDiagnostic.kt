/*
 * One player-mount record, stamped with wall-clock time and kept in the collector's recent-mounts
 * list.
 */
package com.obnetor.xfdm.core.media.route

data class PlaybackRouteMountDiagnostic(
    val atWallClockMillis: Long,
    val playerCode: String?,
    val mediaType: String?,
    val offline: Boolean,
    val hasCacheContext: Boolean,
)
