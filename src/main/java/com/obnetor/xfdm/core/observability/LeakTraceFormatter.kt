package com.obnetor.xfdm.core.observability

/** Joins the non-empty lines of a leak trace with " > ", stripping tree glyphs and collapsing whitespace. */
internal fun String.summarizePath(maxLength: Int = 700): String {
    // Truncation comes last, so a segment may be cut short. For example, "├─ A\n│  ↓ B" gives "A >
    // B".
    return lineSequence()
        .map { it.trim().trimStart('├', '─', '│', '╰', '└', '↓', ' ') }
        .filter(String::isNotEmpty)
        .joinToString(" > ")
        .replace(Regex("\\s+"), " ")
        .take(maxLength)
}
