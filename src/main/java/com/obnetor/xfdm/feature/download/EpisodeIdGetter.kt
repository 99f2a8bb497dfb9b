/*
 * Function object that maps an episode option to its id field.
 */
package com.obnetor.xfdm.feature.download

private object EpisodeIdGetter : (DownloadEpisodeOptionUi) -> Long {
    override fun invoke(episode: DownloadEpisodeOptionUi): Long = episode.id
}
