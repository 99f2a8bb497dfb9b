/*
 * Builds the list of artwork URLs to fetch for an anime: the cover first, then poster, backdrop
 * and logo when tmdbMetadata is present. Each URL must pass safeHttpsUrl to be added. distinctBy
 * keeps only the first candidate of each kind.
 */
package com.obnetor.xfdm.data.repository.download

import anime.detail.AnimeDetailPayload
import anime.detail.ImageUrlBuilder
import com.obnetor.xfdm.domain.model.download.MediaDownloadAttachmentState
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private fun stateName(state: MediaDownloadAttachmentState): String = when (state) {
    MediaDownloadAttachmentState.None -> "none"
    MediaDownloadAttachmentState.Partial -> "partial"
    MediaDownloadAttachmentState.Complete -> "complete"
}

internal fun artworkCandidates(animeDetail: AnimeDetailPayload): List<ArtworkCandidate> = buildList {
    safeHttpsUrl(animeDetail.anime.coverUrl)?.let {
        add(ArtworkCandidate("cover", it))
    }
    // Without tmdbMetadata the list holds at most the cover, and it is empty when the cover URL is
    // also missing or rejected.
    val metadata = animeDetail.tmdbMetadata ?: return@buildList
    ImageUrlBuilder.buildImageUrl(metadata.posterCdnUrl, metadata.posterPath, "original")
        ?.let(::safeHttpsUrl)
        ?.let { add(ArtworkCandidate("poster", it)) }
    ImageUrlBuilder.buildImageUrl(metadata.backdropCdnUrl, metadata.backdropPath, "original")
        ?.let(::safeHttpsUrl)
        ?.let { add(ArtworkCandidate("backdrop", it)) }
    // The logo is requested at size w500, while poster and backdrop use original.
    ImageUrlBuilder.buildImageUrl(metadata.logoCdnUrl, metadata.logoPath, "w500")
        ?.let(::safeHttpsUrl)
        ?.let { add(ArtworkCandidate("logo", it)) }
}.distinctBy(ArtworkCandidate::kind)

// Accepts only absolute HTTPS URLs that carry no user name or password.
private fun safeHttpsUrl(value: String?): String? = value?.takeIf {
    // Any exception thrown while parsing or checking counts as a rejection, so a bad URL is left
    // out instead of failing the whole list.
    runCatching {
        val url = it.toHttpUrlOrNull()
        url != null && url.isHttps && url.username.isEmpty() && url.password.isEmpty()
    }.getOrDefault(false)
}
