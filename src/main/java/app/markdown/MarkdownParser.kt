/*
 * Turns Markdown text into a flat list of MarkdownBlock values, one line at a time. At each line
 * parse tries these in order: a blank line, a table starting at that line, a whole-line image, a
 * list item, and finally a paragraph. A table consumes several lines and moves the cursor past
 * them. All other text goes through parseInline, which finds the earliest `**`, `~~` or `[` and
 * turns matched pairs into bold, strikethrough or link spans. Inline markup does not nest, because
 * the content of a matched pair is kept as raw text.
 */
package app.markdown

import com.obnetor.xfdm.core.ui.component.markdown.XfdmMarkdownAlignment

object MarkdownParser {
    /**
     * The whole trimmed line must be one image, so `![logo](a.png)` gives alt "logo" and url
     * "a.png". The alt text cannot contain `]` and the url cannot contain `)`.
     */
    private val IMAGE_REGEX = Regex("""^!\[([^]]*)]\(([^)]+)\)$""")
    /**
     * Content must begin with a non-space character after at least one space or tab, so "-" alone,
     * "- " and "-x" are not bullets.
     */
    private val BULLET_REGEX = Regex("""^([ \t]*)[-*+][ \t]+(\S.*)$""")
    /**
     * At most nine digits are allowed, so the number is at most 999,999,999 and always fits an
     * Int.
     */
    private val ORDERED_REGEX = Regex("""^([ \t]*)(\d{1,9})[.)][ \t]+(\S.*)$""")
    /**
     * One delimiter cell: dashes with an optional colon on either side, such as "---", ":--",
     * "--:" or ":-:".
     */
    private val TABLE_DELIMITER_REGEX = Regex("""^:?-{1,}:?$""")

    fun parse(markdown: String): List<MarkdownBlock> {
        // CRLF and lone CR both become LF, so the split yields exactly one entry per line.
        val normalized = markdown.replace("\r\n", "\n").replace('\r', '\n')
        val lines = normalized.split('\n')
        val blocks = mutableListOf<MarkdownBlock>()
        var index = 0

        while (index < lines.size) {
            val line = lines[index]
            // Runs for every line, but returns null for a blank line. Because of the order in the
            // when below, a table takes precedence over an image, a list item or a paragraph.
            val table = parseTable(lines, index)
            when {
                line.isBlank() -> blocks.add(MarkdownBlock.BlankLine)
                table != null -> {
                    blocks.add(table.block)
                    // endExclusive already points past the last table row, so continue skips the
                    // index++ below.
                    index = table.endExclusive
                    continue
                }
                line.trim().matches(IMAGE_REGEX) -> blocks.add(parseImage(line))
                else -> blocks.add(
                    parseListItem(line)
                        ?: MarkdownBlock.Paragraph(parseInline(line))
                )
            }
            index++
        }

        // Only trailing blank lines are removed. Leading and interior blank lines each stay as
        // their own BlankLine.
        return blocks.dropLastWhile { it == MarkdownBlock.BlankLine }
    }

    private fun parseImage(line: String): MarkdownBlock {
        val match = IMAGE_REGEX.matchEntire(line.trim())
        val altText = match?.groupValues?.get(1).orEmpty()
        val url = match?.groupValues?.get(2).orEmpty().trim()
        // The regex accepts a url made only of spaces, such as `![a]( )`. That line becomes an
        // unparsed paragraph holding the untrimmed line.
        if (url.isBlank()) {
            return MarkdownBlock.Paragraph(listOf(MarkdownSpan(line)))
        }
        return MarkdownBlock.Image(altText, url)
    }

    private fun parseTable(lines: List<String>, startIndex: Int): ParsedTable? {
        // A header row needs a following line to serve as its delimiter row.
        if (startIndex + 1 >= lines.size) return null
        if (!isTableRow(lines[startIndex])) return null

        val headerCells = splitTableRow(lines[startIndex])
        if (headerCells.isEmpty()) return null

        // The second line must be a delimiter row with the same column count as the header. For
        // example, "| a | b |" followed by "|---|:-:|" gives START and CENTER.
        val alignments = parseTableAlignments(lines[startIndex + 1]) ?: return null
        if (alignments.size != headerCells.size) return null

        val rawRows = mutableListOf<List<String>>()
        var index = startIndex + 2
        while (index < lines.size) {
            val line = lines[index]
            // The body ends at the first line with no unescaped pipe, which includes a blank line,
            // or at another delimiter-shaped row.
            if (!isTableRow(line) || parseTableAlignments(line) != null) break
            // With two header columns, "| x |" becomes ["x", ""], and a three-cell row loses its
            // third cell.
            rawRows.add(padRow(splitTableRow(line), headerCells.size))
            index++
        }

        return ParsedTable(
            block = MarkdownBlock.Table(
                header = headerCells.map { parseInline(it) },
                rows = rawRows.map { row -> row.map { parseInline(it) } },
                alignments = alignments,
            ),
            endExclusive = index,
        )
    }

    private fun parseTableAlignments(line: String): List<XfdmMarkdownAlignment>? {
        if (!isTableRow(line)) return null
        val cells = splitTableRow(line)
        if (cells.isEmpty()) return null
        // Every cell must be a delimiter. An empty cell, as in "|---||", fails because at least
        // one dash is required.
        if (cells.any { !it.matches(TABLE_DELIMITER_REGEX) }) return null
        return cells.map { cell ->
            val leftAlign = cell.startsWith(':')
            val rightAlign = cell.endsWith(':')
            // A leading colon alone falls through to START, so ":--" and "---" are both START.
            when {
                leftAlign && rightAlign -> XfdmMarkdownAlignment.CENTER
                rightAlign -> XfdmMarkdownAlignment.END
                else -> XfdmMarkdownAlignment.START
            }
        }
    }

    /** Splits a `|`-separated row; an escaped `\|` stays in the cell as `|`. */
    private fun splitTableRow(line: String): List<String> {
        // Strips one outer pipe on each side, so "| a | b |" becomes " a | b " and splits into
        // ["a", "b"]. A trailing `\|` is kept so it can become a literal pipe in the last cell.
        var row = line.trim()
        if (row.startsWith("|")) row = row.substring(1)
        if (row.endsWith("|") && !row.endsWith("\\|")) row = row.dropLast(1)

        val cells = mutableListOf<String>()
        val builder = StringBuilder()
        var index = 0
        while (index < row.length) {
            val char = row[index]
            when {
                // Only a backslash before a pipe is an escape. Any other backslash is copied
                // unchanged.
                char == '\\' && index + 1 < row.length && row[index + 1] == '|' -> {
                    builder.append('|')
                    index += 2
                }
                char == '|' -> {
                    cells.add(builder.toString().trim())
                    builder.clear()
                    index++
                }
                else -> {
                    builder.append(char)
                    index++
                }
            }
        }
        // The last cell is always added, so n unescaped separators yield n + 1 cells.
        cells.add(builder.toString().trim())
        return cells
    }

    /**
     * True when the trimmed line holds a pipe not preceded by a backslash. The backslash skips the
     * next character, so `a \| b` is not a row.
     */
    private fun isTableRow(line: String): Boolean {
        val trimmed = line.trim()
        if (trimmed.isBlank()) return false
        var index = 0
        while (index < trimmed.length) {
            when (trimmed[index]) {
                '\\' -> index += 2
                '|' -> return true
                else -> index++
            }
        }
        return false
    }

    /**
     * Forces exactly size cells: missing ones become "" and extra ones are dropped.
     */
    private fun padRow(cells: List<String>, size: Int): List<String> =
        List(size) { index -> cells.getOrElse(index) { "" } }

    private fun parseListItem(line: String): MarkdownBlock.ListItem? {
        val orderedMatch = ORDERED_REGEX.matchEntire(line)
        if (orderedMatch != null) {
            val (indent, number, content) = orderedMatch.destructured
            return MarkdownBlock.ListItem(
                spans = parseInline(content),
                ordered = true,
                number = number.toIntOrNull(),
                indentLevel = indentLevel(indent),
            )
        }
        val bulletMatch = BULLET_REGEX.matchEntire(line)
        if (bulletMatch != null) {
            val (indent, content) = bulletMatch.destructured
            return MarkdownBlock.ListItem(
                spans = parseInline(content),
                ordered = false,
                indentLevel = indentLevel(indent),
            )
        }
        return null
    }

    /** Two columns per level (a tab counts as four), capped at level 3. */
    private fun indentLevel(indent: String): Int {
        // A tab counts as four columns and any other indent character counts as one. "\t  " gives
        // 6, so level 3, and three spaces give level 1.
        val spaces = indent.sumOf { (if (it == '\t') 4 else 1).toInt() }
        return (spaces / 2).coerceIn(0, 3)
    }

    /**
     * For example, "a **b** c" yields plain "a ", bold "b" and plain " c".
     */
    private fun parseInline(text: String): List<MarkdownSpan> {
        val spans = mutableListOf<MarkdownSpan>()
        var index = 0

        while (index < text.length) {
            val token = findNextDelimiter(text, index)
            if (token == null) {
                spans.add(MarkdownSpan(text.substring(index)))
                break
            }
            if (token.start > index) {
                spans.add(MarkdownSpan(text.substring(index, token.start)))
            }
            val parsed = when (token.marker) {
                "**" -> parseDelimited(text, token.start, "**") { bold(it) }
                "~~" -> parseDelimited(text, token.start, "~~") { strikethrough(it) }
                "[" -> parseLink(text, token.start)
                else -> null
            }
            // An unmatched or invalid marker stops scanning. The rest of the text from that marker
            // is kept literally, so "**a [x](y)" stays one plain span.
            if (parsed == null) {
                spans.add(MarkdownSpan(text.substring(token.start)))
                break
            }
            spans.add(parsed.span)
            index = parsed.endExclusive
        }

        return mergeTextSpans(spans)
    }

    private fun mergeTextSpans(spans: List<MarkdownSpan>): List<MarkdownSpan> {
        val result = mutableListOf<MarkdownSpan>()
        for (span in spans) {
            val last = result.lastOrNull()
            // Only adjacent spans that are both unstyled are joined. A bold, struck or link span
            // is never merged.
            if (last != null &&
                !last.bold &&
                !last.strikethrough &&
                last.linkUrl == null &&
                !span.bold &&
                !span.strikethrough &&
                span.linkUrl == null
            ) {
                result[result.lastIndex] = last.copy(text = last.text + span.text)
                continue
            }
            result.add(span)
        }
        return result.filter { it.text.isNotEmpty() }
    }

    private fun findNextDelimiter(text: String, from: Int): Token? =
        listOfNotNull(
            text.indexOf("**", from).takeIf { it >= 0 }?.let { Token(it, "**") },
            text.indexOf("~~", from).takeIf { it >= 0 }?.let { Token(it, "~~") },
            text.indexOf('[', from).takeIf { it >= 0 }?.let { Token(it, "[") },
        ).minByOrNull { it.start }

    /**
     * The closing delimiter is the first occurrence after the opening one. "**a**b**" gives bold
     * "a", then "b**" stays plain.
     */
    private fun parseDelimited(
        text: String,
        start: Int,
        delimiter: String,
        transform: (String) -> MarkdownSpan,
    ): ParsedSpan? {
        val contentStart = start + delimiter.length
        val end = text.indexOf(delimiter, contentStart)
        if (end < 0) return null
        val content = text.substring(contentStart, end)
        // "****" has empty content, so it is rejected and the remaining text stays literal.
        if (content.isEmpty()) return null
        return ParsedSpan(
            span = transform(content),
            endExclusive = end + delimiter.length,
        )
    }

    private fun parseLink(text: String, start: Int): ParsedSpan? {
        // A `[` right after `!` is rejected, so inline image syntax in a paragraph is kept as
        // plain text.
        if (start > 0 && text[start - 1] == '!') return null
        val labelStart = start + 1
        // The label ends at the first "](" and the url ends at the first `)` after it.
        val labelEnd = text.indexOf("](", labelStart)
        if (labelEnd < 0) return null
        val urlStart = labelEnd + 2
        val urlEnd = text.indexOf(')', urlStart)
        if (urlEnd < 0) return null

        val label = text.substring(labelStart, labelEnd)
        val url = text.substring(urlStart, urlEnd).trim()
        // A blank label or url makes the whole remainder of the text literal, through parseInline.
        if (label.isBlank() || url.isBlank()) return null

        return ParsedSpan(
            span = MarkdownSpan(label, linkUrl = url),
            endExclusive = urlEnd + 1,
        )
    }

    /**
     * Passed as the transform to parseDelimited for `**` spans.
     */
    fun bold(content: String) = MarkdownSpan(content, bold = true)

    /**
     * Passed as the transform to parseDelimited for `~~` spans.
     */
    fun strikethrough(content: String) = MarkdownSpan(content, strikethrough = true)
}
