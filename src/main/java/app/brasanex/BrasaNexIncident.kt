/*
 * Carries an incident's id, title, state text and optional status URL.
 */
package app.brasanex

data class BrasaNexIncident(
    val id: String,
    val title: String,
    val state: String,
    val statusUrl: String?,
)
