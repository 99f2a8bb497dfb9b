/*
 * Immutable state published by the route diagnostics collector. The default instance, with zero
 * counts, no selection and no mounts, is its starting value.
 */
package com.obnetor.xfdm.core.media.route

data class PlaybackRouteDiagnosticsSnapshot(
    val selectionCount: Long = 0,
    val racedCount: Long = 0,
    val serverOrderDegradeCount: Long = 0,
    val lastSelection: PlaybackRouteSelectionDiagnostic? = null,
    val recentMounts: List<PlaybackRouteMountDiagnostic> = emptyList(),
)
