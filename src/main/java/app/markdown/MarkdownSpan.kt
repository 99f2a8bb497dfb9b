/*
 * Holds one run of text with its bold, strikethrough and optional link styling.
 */
package app.markdown

data class MarkdownSpan(
    val text: String,
    val bold: Boolean = false,
    val strikethrough: Boolean = false,
    val linkUrl: String? = null
)
