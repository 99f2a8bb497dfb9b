/*
 * Renders a markdown string as Compose UI, parsing it into blocks with MarkdownParser and laying
 * those blocks out in one of two modes. The full mode stacks blank lines, images, paragraphs, list
 * items and tables in a column. The preview mode flattens paragraphs and list items into a single
 * ellipsized Text. Every piece of text passes through ParagraphText and buildStyledText, which
 * turn spans into an AnnotatedString with bold, strikethrough and link styling. Links become
 * clickable only when a click callback reaches buildStyledText, and the preview path never passes
 * one.
 */
package app.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.obnetor.xfdm.core.ui.component.markdown.XfdmMarkdownAlignment

import theme.AppTheme
import theme.SpacingTokens

/**
 * Passing Int.MAX_VALUE for maxLines, which is the default, selects the full block layout. Any
 * other value selects the flattened preview instead.
 */
@Composable
@Suppress("LongMethod")
fun XfdmMarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface,
    linkColor: Color = MaterialTheme.colorScheme.primary,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    maxLines: Int = Int.MAX_VALUE,
    onLinkClick: (String) -> Unit = {},
) {
    // Keying remember on markdown means the parse runs again only when the text itself changes,
    // not on every recomposition.
    val blocks = remember(markdown) { MarkdownParser.parse(markdown) }

    // For example, maxLines = 3 takes this branch. onLinkClick is not forwarded, so links in a
    // preview are coloured and underlined but do nothing when tapped.
    if (maxLines != Int.MAX_VALUE) {
        PreviewMarkdownText(
            blocks = blocks,
            maxLines = maxLines,
            modifier = modifier,
            color = color,
            linkColor = linkColor,
            style = style,
        )
        return
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.blockGap),
        horizontalAlignment = Alignment.Start,
    ) {
        blocks.forEach { block ->
            when (block) {
                // This spacer of gap height is added on top of the blockGap spacing the Column
                // already puts between blocks.
                MarkdownBlock.BlankLine -> Spacer(modifier = Modifier.height(SpacingTokens.gap))

                is MarkdownBlock.Image -> {
                    // Images are forced to 16:9 and cropped whatever their source size. Blank alt
                    // text becomes a null content description.
                    AsyncImage(
                        model = block.url,
                        contentDescription = block.altText.takeIf { it.isNotBlank() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(MaterialTheme.shapes.medium),
                        contentScale = ContentScale.Crop,
                    )
                }

                is MarkdownBlock.Paragraph -> {
                    ParagraphText(
                        spans = block.spans,
                        color = color,
                        linkColor = linkColor,
                        style = style,
                        maxLines = Int.MAX_VALUE,
                        onLinkClick = onLinkClick,
                    )
                }

                is MarkdownBlock.ListItem -> {
                    MarkdownListItem(
                        item = block,
                        color = color,
                        linkColor = linkColor,
                        style = style,
                        onLinkClick = onLinkClick,
                    )
                }

                is MarkdownBlock.Table -> {
                    MarkdownTable(
                        table = block,
                        color = color,
                        linkColor = linkColor,
                        style = style,
                        onLinkClick = onLinkClick,
                    )
                }
            }
        }
    }
}

/**
 * Nothing is drawn when maxLines is zero or negative, or when no paragraph or list item was
 * collected.
 */
@Composable
private fun PreviewMarkdownText(
    blocks: List<MarkdownBlock>,
    maxLines: Int,
    modifier: Modifier,
    color: Color,
    linkColor: Color,
    style: TextStyle,
) {
    if (maxLines <= 0) return
    // The remember is keyed on both blocks and maxLines, so changing the line limit rebuilds the
    // preview.
    val preview = remember(blocks, maxLines) {
        buildListItems(blocks = blocks, maxLines = maxLines)
    }
    if (preview.lines.isEmpty()) return
    // maxLines and the ellipsis here act on laid-out lines. A long paragraph counted as one
    // preview line can therefore wrap and be cut off before later collected lines appear.
    ParagraphText(
        spans = preview.toSpans(),
        color = color,
        linkColor = linkColor,
        style = style,
        maxLines = maxLines,
        modifier = modifier,
        onLinkClick = null,
    )
}

@Composable
private fun ParagraphText(
    spans: List<MarkdownSpan>,
    color: Color,
    linkColor: Color,
    style: TextStyle,
    maxLines: Int,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    onLinkClick: ((String) -> Unit)?,
) {
    // The colour is set both on the Text and on each span. Span styles apply per character range,
    // so linkColor still shows on link spans.
    Text(
        text = buildStyledText(
            spans = spans,
            color = color,
            linkColor = linkColor,
            onLinkClick = onLinkClick,
        ),
        modifier = modifier,
        color = color,
        textAlign = align,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        style = style,
    )
}

@Composable
private fun MarkdownListItem(
    item: MarkdownBlock.ListItem,
    color: Color,
    linkColor: Color,
    style: TextStyle,
    onLinkClick: (String) -> Unit,
) {
    // The indent grows linearly with depth, for example indentLevel 2 gives twice indentStep of
    // start padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = SpacingTokens.indentStep * item.indentLevel),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // The marker sits in its own Text, so wrapped lines of the item align after the marker
        // rather than underneath it.
        Text(
            text = listMarker(item),
            color = color,
            style = style,
        )
        // weight(1f) hands the item text all the row width the marker does not use.
        ParagraphText(
            spans = item.spans,
            color = color,
            linkColor = linkColor,
            style = style,
            maxLines = Int.MAX_VALUE,
            modifier = Modifier.weight(1f),
            onLinkClick = onLinkClick,
        )
    }
}

@Composable
private fun MarkdownTable(
    table: MarkdownBlock.Table,
    color: Color,
    linkColor: Color,
    style: TextStyle,
    onLinkClick: (String) -> Unit,
) {
    val extendedColors = AppTheme.extendedColors
    // The clip and the border use the same small shape, so cell backgrounds stay inside the
    // rounded outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.blockGap)
            .clip(MaterialTheme.shapes.small)
            .border(
                width = 0.7.dp,
                color = extendedColors.stroke,
                shape = MaterialTheme.shapes.small,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row reuses the body style with bold weight and gets a surfaceVariant
        // background.
        val headerStyle = style.copy(fontWeight = FontWeight.Bold)
        MarkdownTableRow(
            cells = table.header,
            alignments = table.alignments,
            color = color,
            linkColor = linkColor,
            style = headerStyle,
            background = MaterialTheme.colorScheme.surfaceVariant,
            borderColor = extendedColors.stroke,
            onLinkClick = onLinkClick,
        )

        // A divider is drawn before each body row, which also separates the header from the first
        // row. No divider follows the last row.
        table.rows.forEach { row ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.7.dp)
                    .background(extendedColors.strokeSub),
            )
            MarkdownTableRow(
                cells = row,
                alignments = table.alignments,
                color = color,
                linkColor = linkColor,
                style = style,
                background = Color.Transparent,
                borderColor = extendedColors.strokeSub,
                onLinkClick = onLinkClick,
            )
        }
    }
}

@Composable
private fun MarkdownTableRow(
    cells: List<List<MarkdownSpan>>,
    alignments: List<XfdmMarkdownAlignment>,
    color: Color,
    linkColor: Color,
    style: TextStyle,
    background: Color,
    borderColor: Color,
    onLinkClick: (String) -> Unit,
) {
    // Measuring the row at IntrinsicSize.Min gives it the height of its tallest cell, so the
    // fillMaxHeight dividers span the full row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .background(background),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each cell gets an equal weight within its own row. A row with fewer cells than the
        // header therefore spreads its cells wider, and its dividers do not line up with the
        // header's.
        cells.forEachIndexed { index, cell ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .width(0.7.dp)
                        .fillMaxHeight()
                        .background(borderColor),
                )
            }
            // When a cell index has no matching entry in alignments, the cell falls back to START
            // alignment.
            ParagraphText(
                spans = cell,
                color = color,
                linkColor = linkColor,
                style = style,
                maxLines = Int.MAX_VALUE,
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        horizontal = SpacingTokens.cellPaddingHorizontal,
                        vertical = SpacingTokens.gap,
                    ),
                align = alignments.getOrElse(index) { XfdmMarkdownAlignment.START }.toTextAlign(),
                onLinkClick = onLinkClick,
            )
        }
    }
}

private fun XfdmMarkdownAlignment.toTextAlign(): TextAlign = when (this) {
    XfdmMarkdownAlignment.START -> TextAlign.Start
    XfdmMarkdownAlignment.CENTER -> TextAlign.Center
    XfdmMarkdownAlignment.END -> TextAlign.End
}

// Collects paragraphs and list items as preview lines up to maxLines; any block left out marks the preview as truncated.
private fun buildListItems(
    blocks: List<MarkdownBlock>,
    maxLines: Int,
): MarkdownPreview {
    // Each collected paragraph or list item counts as a single entry toward maxLines, however long
    // its text is.
    val lines = mutableListOf<List<MarkdownSpan>>()
    var isTruncated = false

    // The loop runs over every block instead of stopping at the limit, so a table or image
    // anywhere, even before text that fits, still marks the preview as truncated.
    for (block in blocks) {
        val added = when (block) {
            // A blank line carries no content, so skipping it does not truncate the preview.
            MarkdownBlock.BlankLine -> true

            is MarkdownBlock.Paragraph -> {
                // For example, with maxLines = 2 and the blocks paragraph, list item, paragraph,
                // the first two are kept and the third sets isTruncated.
                if (lines.size < maxLines) {
                    lines += block.spans
                    true
                } else {
                    false
                }
            }

            is MarkdownBlock.ListItem -> {
                if (lines.size < maxLines) {
                    // The preview has no separate marker Text, so the marker and a space are put
                    // in front of the item's spans as a plain span.
                    val prefix = listOf(MarkdownSpan(text = listMarker(block) + " "))
                    lines += prefix + block.spans
                    true
                } else {
                    false
                }
            }

            is MarkdownBlock.Table -> false

            is MarkdownBlock.Image -> false
        }
        if (!added) {
            isTruncated = true
        }
    }

    return MarkdownPreview(lines = lines, isTruncated = isTruncated)
}

/**
 * Ordered items show their number, or 1 when it is null, regardless of depth. Unordered bullets
 * change with depth, and every level from 2 up shares the same square.
 */
private fun listMarker(item: MarkdownBlock.ListItem): String = when {
    item.ordered -> "${item.number ?: 1}."
    item.indentLevel == 0 -> "•"
    item.indentLevel == 1 -> "◦"
    else -> "▪"
}

private fun buildStyledText(
    spans: List<MarkdownSpan>,
    color: Color,
    linkColor: Color,
    onLinkClick: ((String) -> Unit)?,
): AnnotatedString {
    // Each span gets its own SpanStyle. Bold is applied when the span is bold, and link spans take
    // linkColor.
    return buildAnnotatedString {
        spans.forEach { span ->
            val spanStyle = SpanStyle(
                color = if (span.linkUrl != null) linkColor else color,
                fontWeight = if (span.bold) FontWeight.Bold else null,
                textDecoration = when {
                    // Strikethrough is checked first, so a struck-through link is drawn with a
                    // line-through only and no underline, though it keeps linkColor.
                    span.strikethrough -> TextDecoration.LineThrough
                    span.linkUrl != null -> TextDecoration.Underline
                    else -> null
                },
            )
            val linkUrl = span.linkUrl
            // The link annotation needs both a URL and a callback. A span with a URL but no
            // callback is only styled.
            if (linkUrl != null && onLinkClick != null) {
                // Supplying a listener to LinkAnnotation.Url routes the tap to onLinkClick with
                // the span's URL instead of the default URI handling.
                withLink(
                    LinkAnnotation.Url(
                        url = linkUrl,
                        styles = TextLinkStyles(style = spanStyle),
                    ) { onLinkClick(linkUrl) },
                ) {
                    append(span.text)
                }
            } else {
                withStyle(style = spanStyle) {
                    append(span.text)
                }
            }
        }
    }
}
