/*
 * Builds a Compose outline for a rounded rectangle that fills the given size, with a circle
 * centred on each of its left and right edges cut away. createOutline converts the three Dp values
 * to pixels with the density, builds the base path and the circle path separately, then subtracts
 * the circles with a path Difference. layoutDirection is not read, so the cutouts are the same in
 * either direction.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * 圆角矩形在左右两缘各挖去一个圆形缺口。
 *
 * @param notchCenterY 镂空圆心到形状顶边的距离
 * @param notchRadius  镂空圆半径
 * @param cornerRadius 底板圆角
 */
class RoundedRectCutoutShape(
    private val notchCenterY: Dp,
    private val notchRadius: Dp,
    private val cornerRadius: Dp,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val cr = with(density) { cornerRadius.toPx() }

        // 1) 底板圆角矩形
        val full = Path().apply {
            addRoundRect(
                RoundRect(
                    left = 0f,
                    top = 0f,
                    right = size.width,
                    bottom = size.height,
                    cornerRadius = CornerRadius(cr),
                )
            )
        }

        // notchCenterY sets the Y of both hole centres, measured down from the top edge.
        val holeY = with(density) { notchCenterY.toPx() }
        val holeR = with(density) { notchRadius.toPx() }

        // 2) 左右两缘各一个镂空圆
        val cut = Path().apply {
            // Each circle is centred exactly on an edge, so only its inner half removes area; with
            // holeR 12px the left cut spans x 0 to 12.
            addOval(Rect(center = Offset(0f, holeY), radius = holeR))
            addOval(Rect(center = Offset(size.width, holeY), radius = holeR))
        }

        // 3) 底板 ∖ 镂空
        val result = Path().apply { op(full, cut, PathOperation.Difference) }
        // The result is an arbitrary path, so it is wrapped as a Generic outline.
        return Outline.Generic(result)
    }
}
