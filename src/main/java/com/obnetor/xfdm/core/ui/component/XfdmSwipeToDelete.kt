/*
 * Draws a row whose content can be dragged left to uncover a delete action behind it, or dragged
 * far enough to delete outright. A single Animatable offset moves the foreground content. Drag
 * deltas snap that offset, and drag end or cancel hands it to closeOrDelete, which settles the row
 * as deleted, open or closed. The measured row width and the revealed flag are shared by the drag
 * handler, the delete tap target and the tap-to-close overlay. Delete callbacks run only after the
 * slide-out animation has finished.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import icons.AppIcons
import kotlinx.coroutines.launch
import theme.AppTheme
import theme.SpacingTokens

@Composable
fun XfdmSwipeToDelete(
  onDelete: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  label: String = "删除",
  revealWidth: Dp = 76.dp,
  content: @Composable () -> Unit,
) {
  val colors = AppTheme.colors
  val scope = rememberCoroutineScope()
  // Horizontal shift of the foreground in pixels: 0 is closed, and drags clamp it between minus
  // the row width and 0.
  val offsetX = remember { Animatable(0f) }
  // Stays 0 until the first layout, which is why the delete paths check width > 0 before using it.
  val rowWidthPx = remember { mutableFloatStateOf(0f) }
  val revealed = remember { mutableStateOf(false) }
  // Lets the coroutine started by closeOrDelete call the newest onDelete even if the row
  // recomposed with a new lambda during the animation.
  val currentOnDelete = rememberUpdatedState(onDelete)
  val density = LocalDensity.current
  val revealWidthPx =
    with(density) {
      revealWidth.toPx()
    }

  // Past 45% of the row width deletes, past half the reveal width stays open, otherwise closes.
  val closeOrDelete: () -> Unit = {
    scope.launch {
      val width = rowWidthPx.value
      val current = offsetX.value
      when {
        // For a 400 px row the threshold is -180, so releasing at -200 slides the row fully off.
        // animateTo suspends, so onDelete runs only after the slide ends.
        width > 0f && current <= -width * 0.45f -> {
          offsetX.animateTo(-width, tween(220))
          currentOnDelete.value()
        }

        // At density 2, the 76 dp reveal width is 152 px, giving a threshold of -76. Releasing at
        // -100 settles open at -152.
        current <= -revealWidthPx * 0.5f -> {
          revealed.value = true
          offsetX.animateTo(-revealWidthPx, tween(150))
        }

        else -> {
          revealed.value = false
          offsetX.animateTo(0f, tween(150))
        }
      }
    }
  }

  Box(
    modifier =
      modifier
        .fillMaxWidth()
        .clipToBounds()
        .onSizeChanged { size ->
          rowWidthPx.value = size.width.toFloat()
        },
  ) {
    // Fills the whole row with the danger colour, so any swipe depth shows it behind the content.
    Box(
      modifier =
        Modifier
          .matchParentSize()
          .background(colors.danger),
    )

    Box(
      modifier = Modifier.matchParentSize(),
      contentAlignment = Alignment.CenterEnd,
    ) {
      // The delete area takes taps only when enabled. Otherwise it is plain decoration.
      val deleteTapModifier =
        if (enabled) {
          Modifier.debouncedClickableNoIndication {
            scope.launch {
              val width = rowWidthPx.value
              // If the width is still unknown, this animates to the current offset, so the row
              // stays put before onDelete runs.
              offsetX.animateTo(if (width > 0f) -width else offsetX.value, tween(220))
              onDelete()
            }
          }
        } else {
          Modifier
        }

      Box(
        modifier =
          Modifier
            .fillMaxHeight()
            .width(revealWidth)
            .then(deleteTapModifier),
        contentAlignment = Alignment.Center,
      ) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(
            painter = painterResource(AppIcons.deleteIcon()),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.onMedia,
          )
          Text(
            text = label,
            color = colors.onMedia,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
          )
        }
      }
    }

    // Drawn last, so it covers the delete layer. The graphicsLayer translation moves it without a
    // new layout pass.
    Box(
      modifier =
        Modifier
          .graphicsLayer { translationX = offsetX.value }
          .pointerInput(enabled) {
            if (!enabled) return@pointerInput
            detectHorizontalDragGestures(
              onDragEnd = closeOrDelete,
              onDragCancel = closeOrDelete,
            ) { _, dragAmount ->
              scope.launch {
                val maxSwipe = -rowWidthPx.value
                // Before the first measure, maxSwipe is 0, so the clamp holds the offset at 0 and
                // nothing moves.
                val next = (offsetX.value + dragAmount).coerceIn(maxSwipe, 0f)
                offsetX.snapTo(next)
              }
            }
          },
    ) {
      content()

      // While revealed, a tap on the content closes the row again.
      if (revealed.value) {
        Box(
          modifier =
            Modifier
              .fillMaxSize()
              .pointerInput(Unit) {
                detectTapGestures {
                  revealed.value = false
                  scope.launch { offsetX.animateTo(0f, tween(150)) }
                }
              },
        )
      }
    }
  }
}
