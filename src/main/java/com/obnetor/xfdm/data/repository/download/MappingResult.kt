package com.obnetor.xfdm.data.repository.download

internal sealed interface MappingResult {
    data class Loaded(
        val rows: List<CommentPayload>,
        val dandanEpisodeId: Long?,
    ) : MappingResult

    /**
     * Distinct from Loaded with empty rows, since it carries no mapping at all.
     */
    data object MappingUnavailable : MappingResult
}
