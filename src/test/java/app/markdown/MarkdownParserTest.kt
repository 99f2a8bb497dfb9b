/*
 * Checks MarkdownParser.parse on one mixed announcement body and on markers left open. The body
 * mixes CRLF and LF endings, bold and link spans, bullet and numbered items, a table, an image and
 * trailing blank lines; the expected list shows the MarkdownBlock each part becomes.
 */
package app.markdown

import com.obnetor.xfdm.core.ui.component.markdown.XfdmMarkdownAlignment
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {
    @Test
    fun announcementBodyParsesIntoBlocks() {
        // Four leading spaces give indentLevel 2 and "2)" gives number 2; the trailing blank lines
        // add no block.
        val blocks = MarkdownParser.parse(
            "**New** [site](https://x.test)\r\n- one\r\n    2) two\r\n| a | b | c |\n|:-:|--:|---|\n| 1 |\n![cover](http://h/c.png)\n\n"
        )
        // The row ":-:", "--:", "---" gives CENTER, END, START, and the one-cell row "| 1 |" is
        // padded to three cells with empty span lists.
        assertEquals(
            listOf(
                MarkdownBlock.Paragraph(listOf(MarkdownSpan("New", bold = true), MarkdownSpan(" "), MarkdownSpan("site", linkUrl = "https://x.test"))),
                MarkdownBlock.ListItem(listOf(MarkdownSpan("one")), ordered = false),
                MarkdownBlock.ListItem(listOf(MarkdownSpan("two")), ordered = true, number = 2, indentLevel = 2),
                MarkdownBlock.Table(
                    header = listOf("a", "b", "c").map { listOf(MarkdownSpan(it)) },
                    rows = listOf(listOf(listOf(MarkdownSpan("1")), emptyList(), emptyList())),
                    alignments = listOf(XfdmMarkdownAlignment.CENTER, XfdmMarkdownAlignment.END, XfdmMarkdownAlignment.START),
                ),
                MarkdownBlock.Image("cover", "http://h/c.png"),
            ),
            blocks,
        )
    }

    @Test
    fun unmatchedMarkersStayPlainText() {
        // An unclosed bold marker and an unclosed link leave the line as one plain span.
        assertEquals(
            listOf(MarkdownBlock.Paragraph(listOf(MarkdownSpan("a **b [c](d"), ))),
            MarkdownParser.parse("a **b [c](d"),
        )
        // An image whose url is only spaces stays literal text.
        assertEquals(listOf(MarkdownBlock.Paragraph(listOf(MarkdownSpan("![x](  )")))), MarkdownParser.parse("![x](  )"))
    }
}
