/*
 * Draws a custom Compose slider in two forms: a continuous one with a value bubble shown while
 * dragging, and a segmented one whose stops are text labels. Both public entry points feed
 * XfdmSliderImpl. It turns the value into a 0..1 progress, animates it, and uses that one number
 * to place the thumb, fill the track, colour the segment dots and position the bubble. Taps,
 * horizontal drags and accessibility setProgress all compute a new value, snap it with
 * snapToSteps, and report it through onValueChange. The caller must pass the result back as value
 * for the slider to move.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import theme.AppShapes2
import theme.MotionTokens

/**
 * Continuous form that passes its arguments straight through. The default label multiplies the raw
 * value by 100 and rounds, so 0.456 shows "46%"; it does not use valueRange.
 */
@Composable
public fun XfdmSlider(
   value: Float,
   onValueChange: (Float) -> Unit,
   modifier: Modifier = Modifier,
   valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
   steps: Int = 0,
   enabled: Boolean = true,
   onValueChangeFinished: (() -> Unit)? = null,
   valueLabel: (Float) -> String = { "${(it * 100f).roundToInt()}%" },
   colors: SliderColorScheme = XfdmSliderDefaults.colors(),
) {
   XfdmSliderImpl(
      value = value,
      onValueChange = onValueChange,
      modifier = modifier,
      valueRange = valueRange,
      steps = steps,
      enabled = enabled,
      onValueChangeFinished = onValueChangeFinished,
      valueLabel = valueLabel,
      colors = colors,
   )
}

/**
 * Segmented form: the slider values are the label indices 0..lastIndex, and each float is rounded
 * and clamped back to a valid index before it reaches the caller or a label lookup.
 */
@Composable
public fun XfdmSlider(
   selectedIndex: Int,
   onSelectedIndexChange: (Int) -> Unit,
   labels: List<String>,
   modifier: Modifier = Modifier,
   enabled: Boolean = true,
   onValueChangeFinished: (() -> Unit)? = null,
   colors: SliderColorScheme = XfdmSliderDefaults.colors(),
) {
   require(labels.size >= 2) { "Segmented XfdmSlider requires at least two labels" }
   require(labels.all { it.isNotBlank() }) { "Segmented XfdmSlider labels cannot be blank" }
   require(selectedIndex in labels.indices) { "selectedIndex must point to a slider label" }

   // steps = size - 2 gives size - 1 equal intervals, so snapping always lands on whole indices.
   // With 3 labels the range is 0..2 and steps is 1; a raw 1.3 snaps to 1.0.
   XfdmSliderImpl(
      value = selectedIndex.toFloat(),
      onValueChange = { value -> onSelectedIndexChange(value.roundToInt().coerceIn(labels.indices)) },
      modifier = modifier,
      valueRange = 0f..labels.lastIndex.toFloat(),
      steps = (labels.size - 2).coerceAtLeast(0),
      enabled = enabled,
      onValueChangeFinished = onValueChangeFinished,
      valueLabel = { value -> labels[value.roundToInt().coerceIn(labels.indices)] },
      labels = labels,
      colors = colors,
   )
}

@Composable
private fun XfdmSliderImpl(
   value: Float,
   onValueChange: (Float) -> Unit,
   modifier: Modifier,
   valueRange: ClosedFloatingPointRange<Float>,
   steps: Int,
   enabled: Boolean,
   onValueChangeFinished: (() -> Unit)?,
   valueLabel: (Float) -> String,
   labels: List<String>? = null,
   colors: SliderColorScheme,
) {
   // A strictly increasing range keeps the divisor in progress and snapToSteps above zero.
   require(valueRange.start < valueRange.endInclusive) { "XfdmSlider valueRange must be increasing" }
   require(steps >= 0) { "XfdmSlider steps cannot be negative" }

   val isSegmented = labels != null
   val density = LocalDensity.current
   // The pointerInput blocks restart only when valueRange or steps change, so they read the
   // callbacks through these State holders to always call the latest lambdas.
   val currentOnValueChange = rememberUpdatedState(onValueChange)
   val currentOnValueChangeFinished = rememberUpdatedState(onValueChangeFinished)
   // True only while a drag that began in the active area is in progress. It switches the progress
   // animation to snap, enlarges the thumb, and shows the bubble.
   val isDragging = remember { mutableStateOf(false) }

   // Out-of-range input is clamped before use, so progress always stays within 0..1; e.g. range
   // 0..10 with value 2.5 gives 0.25.
   val coercedValue = value.coerceIn(valueRange.start, valueRange.endInclusive)
   val progress = (coercedValue - valueRange.start) / (valueRange.endInclusive - valueRange.start)
   // While dragging the thumb jumps straight to the finger; otherwise value changes glide over 150
   // ms.
   val animatedProgress = animateFloatAsState(
      targetValue = progress,
      animationSpec = if (isDragging.value) {
         snap()
      } else {
         tween(durationMillis = 150, easing = MotionTokens.progressEasing())
      },
      label = "xfdmSliderProgress",
   )
   val animatedThumbScale = animateFloatAsState(
      targetValue = if (isDragging.value) 1.22f else 1f,
      animationSpec = tween(durationMillis = 150, easing = MotionTokens.scaleEasing()),
      label = "xfdmSliderThumb",
   )

   // Maps a pointer x to a value. Half a thumb of padding is removed from each side so the ends of
   // the range line up with the track ends drawn on the canvas.
   fun positionToValue(position: Float, width: Float): Float {
      val padding = with(density) { (ThumbSize / 2).toPx() }
      // Example: width 222dp has 200dp of usable travel, so a touch at 111dp gives ratio 0.5. The
      // divisor is floored at 1px, and touches outside the travel clamp to 0 or 1.
      val ratio = ((position - padding) / (width - padding * 2).coerceAtLeast(1f)).coerceIn(0f, 1f)
      val rawValue = valueRange.start + ratio * (valueRange.endInclusive - valueRange.start)
      return snapToSteps(rawValue, valueRange, steps)
   }
   val touchTargetPx = with(density) { TouchTargetSize.toPx() }

   BoxWithConstraints(
      modifier = modifier
         .fillMaxWidth()
         .height(if (isSegmented) SegmentedSliderHeight else SliderHeight)
         .semantics {
            progressBarRangeInfo = ProgressBarRangeInfo(
               current = coercedValue,
               range = valueRange,
               steps = steps,
            )
            stateDescription = valueLabel(coercedValue)
            // Accessibility services can set the value directly. The request is clamped and
            // snapped like a touch, but does not call onValueChangeFinished, and it is refused
            // when disabled.
            setProgress { requested ->
               if (!enabled) return@setProgress false
               val newValue = requested.coerceIn(valueRange.start, valueRange.endInclusive)
               currentOnValueChange.value(snapToSteps(newValue, valueRange, steps))
               true
            }
         }
         .then(
            if (enabled) {
               Modifier
                  .pointerInput(valueRange, steps) {
                     // A tap moves the value and finishes the change at once, because there is no
                     // drag to wait for.
                     detectTapGestures { offset ->
                        // Without segment labels only touches in the bottom track lane move the slider.
                        if (!isSegmented && offset.y < size.height.toFloat() - touchTargetPx) return@detectTapGestures
                        currentOnValueChange.value(positionToValue(offset.x, size.width.toFloat()))
                        currentOnValueChangeFinished.value?.invoke()
                     }
                  }
                  .pointerInput(valueRange, steps) {
                     // Decided once at drag start and held for the whole gesture, so a drag that
                     // begins above the track lane is ignored even if it later moves into it.
                     var startedInTrackLane = false
                     detectHorizontalDragGestures(
                        onDragStart = { offset ->
                           startedInTrackLane = isSegmented || offset.y >= size.height.toFloat() - touchTargetPx
                           isDragging.value = startedInTrackLane
                        },
                        onHorizontalDrag = { change, _ ->
                           if (!startedInTrackLane) return@detectHorizontalDragGestures
                           currentOnValueChange.value(positionToValue(change.position.x, size.width.toFloat()))
                           change.consume()
                        },
                        onDragEnd = {
                           if (startedInTrackLane) currentOnValueChangeFinished.value?.invoke()
                           startedInTrackLane = false
                           isDragging.value = false
                        },
                        onDragCancel = {
                           startedInTrackLane = false
                           isDragging.value = false
                        },
                     )
                  }
            } else {
               // When disabled, no gesture handlers are attached at all, and the whole control is
               // faded to 42% alpha below.
               Modifier
            },
         )
         .graphicsLayer { alpha = if (enabled) 1f else 0.42f },
   ) {
      val sliderWidth = maxWidth
      // The thumb's left edge travels from 0 to width - ThumbSize, so its centre follows the
      // track, which runs from ThumbSize/2 to width - ThumbSize/2.
      val thumbTravel = sliderWidth - ThumbSize
      val thumbOffset = thumbTravel * animatedProgress.value
      // Vertically centres the thumb on the canvas. Segmented: 17 - 11 = 6dp from the top.
      // Continuous with a 72dp height: 72 - 17 - 11 = 44dp, putting its centre at 55dp, the middle
      // of the bottom-aligned 34dp canvas.
      val trackY = if (isSegmented) (TrackHeight / 2 - ThumbSize / 2) else maxHeight - TrackHeight / 2 - ThumbSize / 2
      val trackThickness = 6.dp

      Canvas(
         modifier = Modifier
            .fillMaxWidth()
            .height(TrackHeight)
            .align(if (isSegmented) Alignment.TopCenter else Alignment.BottomCenter)
            .testTag("xfdm-slider-track"),
      ) {
         val centerY = size.height / 2f
         val startX = ThumbSize.toPx() / 2f
         val trackWidth = (size.width - startX * 2).coerceAtLeast(0f)
         val trackTop = (size.height - trackThickness.toPx()) / 2f
         val trackRadius = CornerRadius(trackThickness.toPx() / 2f)
         drawRoundRect(
            color = colors.inactiveTrackColor,
            topLeft = Offset(startX, trackTop),
            size = Size(trackWidth, trackThickness.toPx()),
            cornerRadius = trackRadius,
         )
         // The filled part is drawn only when there is something to fill; its width is the
         // animated share of the full track.
         if (animatedProgress.value > 0f) {
            drawRoundRect(
               brush = Brush.horizontalGradient(listOf(colors.activeTrackStartColor, colors.activeTrackEndColor)),
               topLeft = Offset(startX, trackTop),
               size = Size(trackWidth * animatedProgress.value, trackThickness.toPx()),
               cornerRadius = trackRadius,
            )
         }
         // One dot per label at index/lastIndex along the track. A dot takes the active colour
         // once the animated progress reaches it.
         labels?.let { segments ->
            val dotRadius = 3.dp.toPx()
            segments.indices.forEach { index ->
               val dotProgress = index.toFloat() / segments.lastIndex.toFloat()
               val dotColor = if (dotProgress <= animatedProgress.value) colors.activeMarkerColor else colors.inactiveMarkerColor
               drawCircle(
                  color = dotColor,
                  radius = dotRadius,
                  center = Offset(startX + trackWidth * dotProgress, centerY),
               )
            }
         }
      }

      // Bubble is centred over the thumb's centre and clamped inside the slider. At progress 0 the
      // raw offset is 0 + 11 - 24 = -13dp, which clamps to 0.
      AnimatedVisibility(
         visible = isDragging.value && !isSegmented,
         modifier = Modifier.offset(x = (thumbOffset + ThumbSize / 2 - TouchTargetSize / 2).coerceIn(0.dp, (sliderWidth - TouchTargetSize).coerceAtLeast(0.dp))),
         enter = fadeIn(tween(durationMillis = 150)) + scaleIn(tween(durationMillis = 150), initialScale = 0.9f),
         exit = fadeOut(tween(durationMillis = 100)) + scaleOut(tween(durationMillis = 100), targetScale = 0.94f),
      ) {
         Box(
            modifier = Modifier
               .width(TouchTargetSize)
               .height(28.dp)
               .clip(MaterialTheme.shapes.small)
               .background(colors.bubbleColor),
            contentAlignment = Alignment.Center,
         ) {
            Text(
               text = valueLabel(coercedValue),
               color = colors.bubbleContentColor,
               style = MaterialTheme.typography.labelMedium,
               fontWeight = FontWeight.SemiBold,
            )
         }
      }

      // Scaling in graphicsLayer enlarges the thumb while dragging without changing layout or the
      // offsets computed above.
      Box(
         modifier = Modifier
            .offset(x = thumbOffset, y = trackY)
            .size(ThumbSize)
            .graphicsLayer {
               scaleX = animatedThumbScale.value
               scaleY = animatedThumbScale.value
            }
            .shadow(
               elevation = 3.dp,
               shape = AppShapes2.thumbShape(),
            )
            .background(
               color = colors.thumbColor,
               shape = AppShapes2.thumbShape(),
            )
            .border(
               width = 1.dp,
               color = colors.thumbBorderColor,
               shape = AppShapes2.thumbShape(),
            )
            .testTag("xfdm-slider-thumb"),
      )

      // Each label's box runs from the midpoint with its left neighbour's dot to the midpoint with
      // its right neighbour's dot. The first box starts at 0 and the last ends at the full width.
      // Example: 3 labels, width 222dp, labelStep 100dp; the middle box spans 61dp to 161dp.
      labels?.let { segments ->
         val maxLabelWidth = sliderWidth
         val labelStep = thumbTravel / segments.lastIndex.toFloat()
         segments.forEachIndexed { index, label ->
            val labelStart = if (index == 0) 0.dp else ThumbSize / 2 + labelStep * (index - 0.5f)
            val labelEnd = if (index == segments.lastIndex) maxLabelWidth else ThumbSize / 2 + labelStep * (index + 0.5f)
            val labelWidth = (labelEnd - labelStart).coerceAtLeast(0.dp)
            Box(
               modifier = Modifier
                  .offset(x = labelStart)
                  .width(labelWidth)
                  .height(LabelHeight)
                  .align(Alignment.BottomStart),
               contentAlignment = when (index) {
                  0 -> Alignment.CenterStart
                  segments.lastIndex -> Alignment.CenterEnd
                  else -> Alignment.Center
               },
            ) {
               // The selected label follows the current (not animated) value, rounded to the
               // nearest index.
               val isSelected = index == coercedValue.roundToInt().coerceIn(segments.indices)
               Text(
                  text = label,
                  color = if (isSelected) colors.selectedLabelColor else colors.unselectedLabelColor,
                  style = MaterialTheme.typography.labelMedium,
                  fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                  textAlign = when (index) {
                     0 -> TextAlign.Start
                     segments.lastIndex -> TextAlign.End
                     else -> TextAlign.Center
                  },
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis,
               )
            }
         }
      }
   }
}

/**
 * steps counts the stops inside the range, so there are steps + 1 equal intervals and zero steps
 * leaves the value unsnapped.
 */
private fun snapToSteps(value: Float, valueRange: ClosedFloatingPointRange<Float>, steps: Int): Float {
   if (steps == 0) return value
   val progress = (value - valueRange.start) / (valueRange.endInclusive - valueRange.start)
   val count = steps + 1
   // Example: range 0..10, steps 4, so count is 5. A value of 3.3 gives progress 0.33, 1.65 rounds
   // to 2, 2/5 = 0.4, and the result is 4.0.
   val snapped = (progress * count).roundToInt() / count.toFloat()
   return valueRange.start + snapped * (valueRange.endInclusive - valueRange.start)
}

private val SliderHeight = 72.dp

/**
 * The 34dp track at the top plus the 40dp label row at the bottom leaves a 6dp gap in this height.
 */
private val SegmentedSliderHeight = 80.dp

private val TrackHeight = 34.dp

/**
 * Height of the bottom lane that accepts touches on the continuous slider, and also the bubble's
 * width.
 */
private val TouchTargetSize = 48.dp

/**
 * Half of this is the inset at both track ends, used by both the drawing and positionToValue.
 */
private val ThumbSize = 22.dp

private val LabelHeight = 40.dp
