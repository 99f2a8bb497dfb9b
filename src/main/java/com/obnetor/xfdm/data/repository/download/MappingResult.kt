/*
 * Holds either loaded danmaku rows with a nullable dandanEpisodeId, or the MappingUnavailable
 * marker.
 */
package com.obnetor.xfdm.data.repository.download

import app.brasanex.DanmakuRow

sealed interface MappingResult {
    data class Loaded(
        val rows: List<DanmakuRow>,
        val dandanEpisodeId: Long?,
    ) : MappingResult

    data object MappingUnavailable : MappingResult
}
