/*
 * Display name and avatar URL, each of which may be null on its own.
 */
package app.valralia

data class ValraLiaMemberPublicProfile(
    val displayName: String?,
    val avatarUrl: String?,
)
