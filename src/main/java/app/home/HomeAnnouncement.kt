/*
 * Immutable announcement record; its times and severity stay as raw strings, and only id, title
 * and the pinned flag are non-null.
 */
package app.home

data class HomeAnnouncement(
    val id: String,
    val title: String,
    val body: String?,
    val actionUrl: String?,
    val publishedAt: String?,
    val actionText: String?,
    val severity: String?,
    val displayMode: String?,
    val pinned: Boolean,
    val startsAt: String?,
    val endsAt: String?,
)
