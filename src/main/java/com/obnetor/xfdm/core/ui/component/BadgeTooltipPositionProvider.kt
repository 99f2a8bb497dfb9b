/*
 * Places the popup right of its anchor if it fits within the margin, else below the anchor,
 * clamping both coordinates into the margin-bounded window.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Position a floating tooltip-like popup near its anchor, preferring the right side.
 */
class BadgeTooltipPositionProvider(val gap: Int, val margin: Int) : PopupPositionProvider {
  override fun calculatePosition(
    anchorBounds: IntRect,
    windowSize: IntSize,
    layoutDirection: LayoutDirection,
    popupContentSize: IntSize,
  ): IntOffset {
    // maxX never drops below margin, so coerceIn keeps a valid range even when the popup is wider
    // than the window.
    val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin)
    val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(margin)
    val rightX = anchorBounds.right + gap
    return if (rightX <= maxX) {
      IntOffset(rightX, anchorBounds.top.coerceIn(margin, maxY))
    } else {
      // The fallback aligns with the anchor's left edge and sits gap pixels below it.
      IntOffset(anchorBounds.left.coerceIn(margin, maxX), (anchorBounds.bottom + gap).coerceIn(margin, maxY))
    }
  }
}
