/*
 * Closed set of block-level results from MarkdownParser.parse: whole-line images, paragraphs of
 * inline spans, list items with ordering, number and nesting level, tables of span cells with one
 * alignment per column, and blank lines.
 */
package app.markdown

import com.obnetor.xfdm.core.ui.component.markdown.XfdmMarkdownAlignment

sealed interface MarkdownBlock {
    data class Image(
        val altText: String,
        val url: String,
    ) : MarkdownBlock

    data class Paragraph(
        val spans: List<MarkdownSpan>,
    ) : MarkdownBlock

    data class ListItem(
        val spans: List<MarkdownSpan>,
        val ordered: Boolean,
        val number: Int? = null,
        val indentLevel: Int = 0,
    ) : MarkdownBlock

    /**
     * A parsed Markdown table. Cells hold inline spans (bold/links/etc. already parsed).
     */
    data class Table(
        val header: List<List<MarkdownSpan>>,
        val rows: List<List<List<MarkdownSpan>>>,
        val alignments: List<XfdmMarkdownAlignment>,
    ) : MarkdownBlock

    data object BlankLine : MarkdownBlock
}
