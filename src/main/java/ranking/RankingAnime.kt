/*
 * A plain data record for one ranked anime. It carries catalog details such as titles, aliases,
 * cover, cast, tags, release and episode counts, plus the nested type, its own score and its rank.
 * Nullable fields may be absent.
 */
package ranking

data class RankingAnime(
    val id: Long,
    val title: String,
    val titleOriginal: String?,
    val pinyinName: String?,
    val aliases: List<String>,
    val coverUrl: String?,
    val description: String?,
    val director: String?,
    val actors: List<String>,
    val metaTags: List<String>,
    val typeId: Long?,
    val seriesId: Long?,
    val releaseYear: Int?,
    val releaseDate: String?,
    val viewCount: Long,
    val bangumiScore: Double?,
    val isFinished: Boolean,
    val isRecommended: Boolean,
    val totalEpisodes: Int?,
    val currentEpisodes: Int?,
    val format: String?,
    val animeType: RankingAnimeType?,
    val score: Double,
    val rank: Int,
)
