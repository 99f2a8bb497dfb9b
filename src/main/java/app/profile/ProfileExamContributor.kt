/*
 * A contributor's display name plus a nullable avatar URL.
 */
package app.profile

data class ProfileExamContributor(
    val displayName: String,
    val avatarUrl: String?,
)
