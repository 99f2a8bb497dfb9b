/*
 * Minimal reference to an anime type, holding its Long id and name.
 */
package app.anime

data class AnimeTypeRef(
    val id: Long,
    val name: String
)
