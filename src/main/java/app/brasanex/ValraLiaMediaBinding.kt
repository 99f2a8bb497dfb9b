/*
 * Ties loaded media to a room, media epoch, episode, anime and timeline revision; loadGeneration
 * defaults to zero.
 */
package app.brasanex

data class ValraLiaMediaBinding(
    val roomId: String,
    val mediaEpoch: Long,
    val episodeId: Long,
    val animeId: Long,
    val contentIdentity: String,
    val timelineRevision: String,
    val loadGeneration: Long = 0L
)
