/*
 * Pairs a parsed inline span with the text index just past it.
 */
package app.markdown

internal data class ParsedSpan(
    val span: MarkdownSpan,
    val endExclusive: Int,
)
