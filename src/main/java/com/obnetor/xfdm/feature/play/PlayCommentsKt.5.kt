package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmSheetActionRow
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import icons.IconResources
import theme.SpacingTokens

// 沿左边缘绘制一条 2dp 宽的竖线
private fun DrawScope.drawCenterLine(color: Color) {
    val stroke = 2.dp.toPx()
    // Centring the stroke at half its width keeps the whole line inside the left edge; a 2dp
    // stroke at density 2 is 4px wide, drawn at x = 2px, covering 0 to 4px.
    val x = stroke / 2f
    drawLine(
        color = color,
        start = Offset(x, 0f),
        end = Offset(x, size.height),
        strokeWidth = stroke
    )
}

@Composable
fun CommentReportSheet(
    onDismiss: () -> Unit,
    onSelectReason: (CommentReportReason) -> Unit
) {
    XfdmBottomSheet(
        true,
        onDismissRequest = onDismiss,
        title = "举报评论",
        description = "请选择最符合的问题类型"
    ) {
        // Rows follow the declaration order of CommentReportReason, so reordering the enum
        // reorders the sheet.
        CommentReportReason.entries.forEachIndexed { index, reason ->
            XfdmSheetActionRow(
                text = reason.label(),
                onClick = { onSelectReason(reason) },
                leadingIcon = IconResources.reportIcon(),
                showDivider = index < CommentReportReason.entries.lastIndex
            )
        }
    }
}

@Composable
fun CommentSkeleton() {
    // Every placeholder shape uses this one colour.
    val shimmerColor = MaterialTheme.colorScheme.surfaceVariant
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("comment-skeleton")
            .padding(horizontal = SpacingTokens.screenHorizontal(), vertical = SpacingTokens.screenVertical()),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.screenHorizontal()),
        horizontalAlignment = Alignment.Start
    ) {
        // Each pair is a title width and a body width for one placeholder row, giving three rows
        // of uneven length.
        listOf(
            0.35f to 0.92f,
            0.28f to 0.8f,
            0.4f to 0.88f
        ).forEach { (titleFraction, bodyFraction) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.rowSpacing()),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(shimmerColor)
                )
                // Weight gives this column whatever width the 34dp avatar leaves, so the bar
                // fractions below are fractions of that width, not of the screen.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(SpacingTokens.innerSpacing())
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(titleFraction)
                            .height(10.dp)
                            .clip(MaterialTheme.shapes.extraSmall)
                            .background(shimmerColor)
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(bodyFraction)
                            .height(12.dp)
                            .clip(MaterialTheme.shapes.extraSmall)
                            .background(shimmerColor)
                    )
                }
            }
        }
    }
}
