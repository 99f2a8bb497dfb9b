/*
 * Pairs a parsed table with the line index after its rows.
 */
package app.markdown

internal data class ParsedTable(
    val block: MarkdownBlock.Table,
    val endExclusive: Int,
)
