/*
 * Start index and marker text of the earliest inline delimiter found.
 */
package app.markdown

internal data class Token(
    val start: Int,
    val marker: String,
)
