/*
 * Describes what one download will fetch, and the init block throws on any failed check, so every
 * constructed plan has positive ids and size and non-blank content fields.
 */
package app.cache.store

import com.obnetor.xfdm.domain.model.download.MediaDownloadAccessScope

data class MediaDownloadPlan(
    val id: MediaDownloadId,
    val animeId: Long,
    val episodeId: Long,
    val contentIdentity: String,
    val contentRevision: String,
    val rendition: String,
    val expectedBytes: Long,
    val accessScope: MediaDownloadAccessScope,
) {
    init {
        require(animeId > 0)
        require(episodeId > 0)
        require(contentIdentity.isNotBlank())
        require(contentRevision.isNotBlank())
        // Only the exact rendition "source" is accepted, and any other string throws at
        // construction.
        require(rendition == "source")
        require(expectedBytes > 0)
    }
}
