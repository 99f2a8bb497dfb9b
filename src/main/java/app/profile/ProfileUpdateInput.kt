/*
 * Profile fields to update: username, display name and avatar URL, each nullable.
 */
package app.profile

data class ProfileUpdateInput(
    val username: String?,
    val displayName: String?,
    val avatarUrl: String?
)
