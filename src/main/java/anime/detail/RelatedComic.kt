/*
 * Summarises a related comic, where only comicId, title and relationType are always non-null.
 */
package anime.detail

data class RelatedComic(
    val comicId: Long,
    val title: String,
    val slug: String?,
    val coverUrl: String?,
    val latestChapterTitle: String?,
    val latestChapterUpdatedAt: String?,
    val isFinished: Boolean?,
    val relationType: String,
    val sourceWorkBangumiId: Long?,
)
