package app.markdown

/** Lines of inline spans; [toSpans] joins them with newline spans. */
internal data class MarkdownPreview(
    val lines: List<List<MarkdownSpan>>,
    /** When set, [toSpans] ends with an ellipsis span. */
    val isTruncated: Boolean,
) {
    fun toSpans(): List<MarkdownSpan> {
        val result = mutableListOf<MarkdownSpan>()
        lines.forEachIndexed { index, line ->
            if (index > 0) result.add(MarkdownSpan("\n"))
            result.addAll(line)
        }
        // The ellipsis is skipped when there are no spans, so an empty preview stays empty.
        if (isTruncated && result.isNotEmpty()) {
            result.add(MarkdownSpan("…"))
        }
        return result
    }

}
