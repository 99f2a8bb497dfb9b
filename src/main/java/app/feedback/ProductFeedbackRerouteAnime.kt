package app.feedback

/**
 * One entry of SuggestBrasaNex.anime: an anime id with its title.
 */
data class ProductFeedbackRerouteAnime(
    val id: Long,
    val title: String,
)
