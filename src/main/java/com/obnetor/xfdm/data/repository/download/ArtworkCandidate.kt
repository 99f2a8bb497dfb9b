/*
 * Pairs an artwork kind label with the URL it is fetched from.
 */
package com.obnetor.xfdm.data.repository.download

internal data class ArtworkCandidate(
    val kind: String,
    val url: String,
)
