/*
 * An avatar image given by URL, with an optional sort order.
 */
package app.profile

data class ProfilePresetAvatar(
    val url: String,
    val sortOrder: Int?
)
