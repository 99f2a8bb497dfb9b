package com.obnetor.xfdm.feature.status

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import theme.AppTheme
import theme.ChromeState

@Composable
private fun StatusOverviewCard(overview: StatusOverview, modifier: Modifier = Modifier) {
  val colors = AppTheme.colors()
  val toneColor = toneColor(overview.tone, colors)
  val shape = MaterialTheme.shapes.large
  // The clip comes before background so the tinted fill follows the same shape the border is drawn
  // with.
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .clip(shape)
        .background(toneColor.copy(alpha = 0.10f))
        .border(0.7.dp, toneColor.copy(alpha = 0.32f), shape)
        .padding(ChromeState.NotificationPlaceholders.cardPadding())
        .testTag("status-overview-card"),
    horizontalArrangement = Arrangement.spacedBy(ChromeState.NotificationPlaceholders.rowSpacing()),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon badge uses the same tone as the card at a stronger alpha (0.18 vs 0.10), so it
    // stands out from the card fill.
    Box(
      modifier = Modifier.size(44.dp).clip(CircleShape).background(toneColor.copy(alpha = 0.18f)),
      contentAlignment = Alignment.Center,
    ) {
      // The title and caption beside the icon carry the meaning, so it has no content description.
      Icon(
        painter = painterResource(overview.icon),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = toneColor,
      )
    }
    Column(
      verticalArrangement =
        Arrangement.spacedBy(ChromeState.NotificationPlaceholders.verticalSpacing()),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = overview.title,
        color = colors.textPrimary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
      )
      Text(
        text = overview.caption,
        color = colors.text2,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}

@Composable
private fun RefreshHeaderButton(onClick: () -> Unit) {
  val colors = AppTheme.colors()
  // The clip comes before background and the click modifier, keeping the fill inside the 40dp
  // circle.
  Box(
    modifier =
      Modifier.size(40.dp)
        .clip(CircleShape)
        .background(MaterialTheme.colorScheme.surface)
        .border(1.dp, colors.stroke, CircleShape)
        .debouncedClickableNoIndication(onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    Icon(
      painter = painterResource(AppIcons.IconResources.refresh()),
      contentDescription = "刷新",
      modifier = Modifier.size(18.dp),
      tint = colors.textPrimary,
    )
  }
}

@Composable
private fun StatusPill(
  label: String,
  color: Color,
  modifier: Modifier = Modifier,
  pulsing: Boolean = false,
  showDot: Boolean = pulsing,
  neutral: Boolean = false,
) {
  val colors = AppTheme.colors()
  // When neutral is set, color is ignored for both text and background, and theme colors are used
  // instead.
  val textColor = if (neutral) colors.text3 else color
  val background = if (neutral) MaterialTheme.colorScheme.surfaceVariant else color.copy(alpha = 0.12f)
  Row(
    modifier =
      modifier
        .clip(CircleShape)
        .background(background)
        .padding(
          horizontal = ChromeState.NotificationPlaceholders.pillHorizontalPadding(),
          vertical = ChromeState.NotificationPlaceholders.verticalSpacing(),
        ),
    horizontalArrangement = Arrangement.spacedBy(ChromeState.NotificationPlaceholders.pillSpacing()),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A pulsing pill always gets a dot, even when showDot is passed as false. showDot defaults to
    // pulsing, so it only matters for a static dot on a non-pulsing pill.
    if (pulsing || showDot) {
      // rememberPulseAlpha runs only while pulsing is true. The dot stays fully opaque otherwise.
      val dotModifier = if (pulsing) Modifier.alpha(rememberPulseAlpha()) else Modifier
      Box(
        modifier = dotModifier.size(6.dp).clip(CircleShape).background(textColor)
      )
    }
    Text(
      text = label,
      color = textColor,
      fontWeight = FontWeight.Bold,
      maxLines = 1,
      style = MaterialTheme.typography.labelSmall,
    )
  }
}
