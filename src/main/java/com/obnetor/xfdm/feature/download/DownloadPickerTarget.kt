/*
 * Picker target; init throws IllegalArgumentException unless animeId is positive, so zero fails.
 */
package com.obnetor.xfdm.feature.download

data class DownloadPickerTarget(
    val animeId: Long,
    val preferredSourceCode: String? = null,
    val preferredEpisodeId: Long? = null,
) {
    init {
        require(animeId > 0)
    }
}
