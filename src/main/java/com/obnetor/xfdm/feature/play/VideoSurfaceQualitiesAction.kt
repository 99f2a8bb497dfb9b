/*
 * Passes the stored list of timestamped quality entries to the qualities callback when run.
 */
package com.obnetor.xfdm.feature.play

import playback.TimestampedEntry

private class VideoSurfaceQualitiesAction(
    private val onQualitiesChanged: (List<TimestampedEntry>) -> Unit,
    private val qualities: List<TimestampedEntry>
) {
    fun run() {
        onQualitiesChanged(qualities)
    }
}
