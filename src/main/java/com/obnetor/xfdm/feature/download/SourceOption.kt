package com.obnetor.xfdm.feature.download

/**
 * A source of the anime in the download picker, with its episodes.
 */
data class SourceOption(
    val code: String,
    val name: String,
    val episodes: List<DownloadEpisodeOptionUi>,
)
