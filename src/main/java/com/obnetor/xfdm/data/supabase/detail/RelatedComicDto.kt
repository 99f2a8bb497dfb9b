/*
 * Holds one related-comic record decoded from snake_case JSON keys and turns it into the domain
 * RelatedComic, discarding records without a comic id.
 */
package com.obnetor.xfdm.data.supabase.detail

import anime.detail.RelatedComic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to null, or to an empty
 * string for title and relationType.
 */
@Serializable
data class RelatedComicDto(
    @SerialName("comic_id")
    val comicId: Long? = null,
    val title: String = "",
    val slug: String? = null,
    @SerialName("cover_url")
    val coverUrl: String? = null,
    @SerialName("latest_chapter_title")
    val latestChapterTitle: String? = null,
    @SerialName("latest_chapter_updated_at")
    val latestChapterUpdatedAt: String? = null,
    @SerialName("is_finished")
    val isFinished: Boolean? = null,
    @SerialName("relation_type")
    val relationType: String = "",
    @SerialName("source_work_bangumi_id")
    val sourceWorkBangumiId: Long? = null,
) {
    fun toDomainOrNull(): RelatedComic? {
        // A null comicId ends the conversion with null; otherwise every field is copied as is,
        // nulls and empty strings included.
        val resolvedComicId = comicId ?: return null
        return RelatedComic(
            comicId = resolvedComicId,
            title = title,
            slug = slug,
            coverUrl = coverUrl,
            latestChapterTitle = latestChapterTitle,
            latestChapterUpdatedAt = latestChapterUpdatedAt,
            isFinished = isFinished,
            relationType = relationType,
            sourceWorkBangumiId = sourceWorkBangumiId,
        )
    }
}
