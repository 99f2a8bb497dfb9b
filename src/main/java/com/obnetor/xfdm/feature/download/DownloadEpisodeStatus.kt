/*
 * Lists six states, from Queued to Complete, for an episode download.
 */
package com.obnetor.xfdm.feature.download

enum class DownloadEpisodeStatus {
    Queued,
    Downloading,
    Paused,
    Failed,
    RepairRequired,
    Complete,
}
